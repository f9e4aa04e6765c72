/*
 * Retrofit interface that fetches the mirror list as an RxJava Observable.
 */
package com.cybenor.deluxe;

import retrofit2.http.GET;

import rx.Observable;

interface IMirrorsRestApi {
    @GET(MainActivity.SERVER_MIRRORS)
    Observable<MirrorsRes> getMirrors();
}
