/*
 * A plain holder for an account string and an id string, each read and written through its own
 * getter and setter, with no checks.
 */
package thai.lava009.casino10.serfwer;

public class BindAccountInfo {
    private String account;
    private String id;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
