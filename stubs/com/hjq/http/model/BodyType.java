// Stand-in for EasyHttp's com.hjq.http.model.BodyType, which no registry serves:
// only the body type that RequestServer names.
package com.hjq.http.model;

public enum BodyType {
    JSON
}
