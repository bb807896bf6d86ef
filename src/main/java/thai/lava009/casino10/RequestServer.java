package thai.lava009.casino10;

import com.hjq.http.config.IRequestServer;
import com.hjq.http.model.BodyType;

public class RequestServer implements IRequestServer {

    @Override
    public BodyType getType() {
        return BodyType.JSON;
    }

    @Override
    public String getHost() {
        String s2 = "ht";
        String s3 = "tp:";
        return s2 + s3;
    }

    @Override
    public String getPath() {
        String s4 = "ap";
        String s5 = "p/";
        return s4 + s5;
    }

}
