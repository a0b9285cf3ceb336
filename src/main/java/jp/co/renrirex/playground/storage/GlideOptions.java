package jp.co.renrirex.playground.storage;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type of Glide's generated API. GlideRequests keeps its default options
 * as GlideOptions (see GlideRequests.setRequestOptions); it adds no options of its own.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
