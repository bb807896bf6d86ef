// Stand-in for EasyHttp's com.hjq.http.config.IRequestServer, which no registry serves:
// only the members that RequestServer implements.
package com.hjq.http.config;

import com.hjq.http.model.BodyType;

public interface IRequestServer {
    String getHost();

    String getPath();

    BodyType getType();
}
