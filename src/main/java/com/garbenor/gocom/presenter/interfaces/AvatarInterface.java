package com.garbenor.gocom.presenter.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Retrofit request for an avatar picture; the caller reads the ETag of the reply to see whether
 * the picture changed.
 */
public interface AvatarInterface {

	@GET
	Call<ResponseBody> getAvatarResponse(@Url String url);
}
