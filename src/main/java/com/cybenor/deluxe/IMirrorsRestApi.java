package com.cybenor.deluxe;

import retrofit2.http.GET;

import rx.Observable;

interface IMirrorsRestApi {
    @GET("/demo_mk5_mirrors.json")
    Observable<MirrorsRes> getMirrors();
}
