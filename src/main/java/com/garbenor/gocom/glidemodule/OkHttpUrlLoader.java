/*
 * Plugs an OkHttp client into Glide. The Factory hands the same client to each loader it builds,
 * and each loader makes one fetcher per URL. The fetcher runs a blocking request and returns the
 * body's stream. Glide then calls cleanup to close the stream and body, or cancel to stop a call
 * in flight. getId supplies the cache key.
 */
package com.garbenor.gocom.glidemodule;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Glide loader that fetches URL images through the given OkHttp client, so they get that client's
 * headers and SSL settings (see OkHttpGlideModule).
 */
public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

	/**
	 * Registered with Glide for GlideUrl to InputStream; every loader it builds shares the client.
	 */
	public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
		private final OkHttpClient client;

		public Factory(OkHttpClient client) {
			this.client = client;
		}

		@Override
		public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new OkHttpUrlLoader(client);
		}

		/**
		 * Nothing to release here: the client was passed in by whoever built the factory.
		 */
		@Override
		public void teardown() {
		}
	}

	private final OkHttpClient client;

	public OkHttpUrlLoader(OkHttpClient client) {
		this.client = client;
	}

	@Override
	public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
		return new OkHttpStreamFetcher(client, model);
	}

	/**
	 * Reads one URL; a reply that is not 2xx fails the load.
	 */
	private static class OkHttpStreamFetcher implements DataFetcher<InputStream> {
		private final OkHttpClient client;
		private final GlideUrl url;
		/**
		 * volatile so that cancel, which may run on another thread, sees the call that loadData
		 * set.
		 */
		private volatile Call call;
		private ResponseBody responseBody;
		private InputStream stream;

		OkHttpStreamFetcher(OkHttpClient client, GlideUrl url) {
			this.client = client;
			this.url = url;
		}

		@Override
		public InputStream loadData(Priority priority) throws Exception {
			Request.Builder builder = new Request.Builder().url(url.toStringUrl());
			// Headers carried by the GlideUrl are copied onto each request, on top of whatever the
			// client itself adds.
			for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
				builder.addHeader(header.getKey(), header.getValue());
			}
			call = client.newCall(builder.build());
			Response response = call.execute();
			// The body is stored before the status check, so cleanup can still close it when a
			// non-2xx reply throws.
			responseBody = response.body();
			if (!response.isSuccessful()) {
				throw new IOException("Request failed with code: " + response.code());
			}
			stream = responseBody.byteStream();
			return stream;
		}

		@Override
		public void cleanup() {
			try {
				if (stream != null) {
					stream.close();
				}
				if (responseBody != null) {
					responseBody.close();
				}
			} catch (IOException e) {
				// Nothing more to release.
			}
		}

		@Override
		public String getId() {
			return url.getCacheKey();
		}

		@Override
		public void cancel() {
			// The field is read once into a local, so the null check and cancel act on the same
			// call. Before loadData has started a call, cancel does nothing.
			Call local = call;
			if (local != null) {
				local.cancel();
			}
		}
	}
}
