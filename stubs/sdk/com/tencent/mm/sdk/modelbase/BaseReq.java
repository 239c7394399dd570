// Stand-in for the WeChat SDK's base request class.
package com.tencent.mm.sdk.modelbase;

/**
 * A request the app hands to WeChat through IWXAPI.sendReq.
 */
public abstract class BaseReq {
    public String transaction;
}
