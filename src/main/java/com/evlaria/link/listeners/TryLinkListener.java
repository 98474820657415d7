/*
 * Answer handed back to the linking code after one connect attempt.
 */
package com.evlaria.link.listeners;

public interface TryLinkListener {


    void success();
    void tryNext();
    void retry();
}
