/*
 * Contract for an image loader: run a Picasso request with a callback, set a placeholder resource,
 * or cancel.
 */
package image;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public abstract interface ImageLoader {
    abstract void setPlaceholderResource(int resId);

    abstract void cancel();

    abstract void loadInto(RequestCreator request, Callback callback);
}
