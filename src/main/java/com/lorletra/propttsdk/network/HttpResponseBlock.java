package com.lorletra.propttsdk.network;

/**
 * Result callback; newURL comes alongside the error flag, code and body.
 */
public abstract class HttpResponseBlock {


    /**
     * @desc 요청 처리 응답값 전달
     * @param isError 에러 발생 여부
     * @param responseCode 성공/실패 여부 코드(res.code)
     * @param result  응답값
     */
    public abstract void onResponse(boolean isError, int responseCode,String result, String newURL);
}
