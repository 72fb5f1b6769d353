/*
 * Glide RequestManager that hands out AppRequestBuilder instances and keeps its default options as
 * AppRequestOptions. as() is the single place builders are made, and Glide's asBitmap and
 * asDrawable go through it, which is why their casts succeed.
 */
package app.dsfile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager {
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(File file) {
        // Starts from asDrawable, sets the file as the model on that same builder and returns that
        // builder.
        RequestBuilder<Drawable> builder = asDrawable();
        builder.load(file);
        return (AppRequestBuilder<Drawable>) builder;
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        RequestBuilder<Drawable> builder = asDrawable();
        builder.load(string);
        return (AppRequestBuilder<Drawable>) builder;
    }

    public AppRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public void setRequestOptions(RequestOptions toSet) {
        // Options of any other class are first copied into a new AppRequestOptions, so the stored
        // default is always this subclass. An AppRequestOptions is stored as given.
        super.setRequestOptions(
                !(toSet instanceof AppRequestOptions)
                        ? new AppRequestOptions().applyOptions(toSet)
                        : toSet);
    }
}
