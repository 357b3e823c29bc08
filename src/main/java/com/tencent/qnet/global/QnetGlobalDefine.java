package com.tencent.qnet.global;

public class QnetGlobalDefine {
    public enum QNET_HTTP_RESP_TYPE {
        HTTP_RESP_SUCCESS,
        HTTP_RESP_TIMEOUT,
        HTTP_RESP_UNDEFINED
    }

    /** Sent as the ordinal in Message.arg1 to MainActivity's sync handler. */
    public enum QnetMessageType {
        MS_NET_PROPOSAL_LOADED,
        MS_NET_PROPOSAL_LOAD_FAILED
    }
}
