package com.zenlator.cgmlib.inter;

/**
 * Result of an asynchronous SDK operation. HttpUtils2 answers its HTTP work on the main thread.
 */
public interface Callback {
    void onSuccess();

    /**
     * @param errorCode one of ErrorCode
     */
    void onFailure(int errorCode);
}
