// Stand-in for the uni-app runtime's JS callback (io.dcloud, not served): the host receives each result.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
