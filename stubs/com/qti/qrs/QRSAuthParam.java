// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.List;

/** Authenticate command (not supported by this reader; kept as given). */
public class QRSAuthParam {
    private boolean sendResponse;
    private int includeLength;
    private int cryptoSuite;
    private int cryptoMessageBitCount;
    private List<Integer> cryptoMessage = new ArrayList<>();
    private int respLen;

    public boolean isSendResponse() {
        return sendResponse;
    }

    public void setSendResponse(boolean sendResponse) {
        this.sendResponse = sendResponse;
    }

    public int getIncludeLength() {
        return includeLength;
    }

    public void setIncludeLength(int includeLength) {
        this.includeLength = includeLength;
    }

    public int getCryptoSuite() {
        return cryptoSuite;
    }

    public void setCryptoSuite(int cryptoSuite) {
        this.cryptoSuite = cryptoSuite;
    }

    public int getCryptoMessageBitCount() {
        return cryptoMessageBitCount;
    }

    public void setCryptoMessageBitCount(int cryptoMessageBitCount) {
        this.cryptoMessageBitCount = cryptoMessageBitCount;
    }

    public List<Integer> getCryptoMessage() {
        return cryptoMessage;
    }

    public void setCryptoMessage(List<Integer> cryptoMessage) {
        this.cryptoMessage = cryptoMessage;
    }

    public int getRespLen() {
        return respLen;
    }

    public void setRespLen(int respLen) {
        this.respLen = respLen;
    }

    @Override
    public String toString() {
        return "QRSAuthParam{cryptoSuite=" + cryptoSuite + ", bitCount=" + cryptoMessageBitCount + "}";
    }
}
