/*
 * Adapter that shows a list of Entity items as feed cards in a RecyclerView, each with an image,
 * author name and avatar, text and a praise control. Binding measures each image once per position
 * and caches that in scaleInfos, which is cleared whenever positions are reassigned. Normal images
 * load through Picasso. Images flagged too tall go through LoadHeightImage: it fetches or reuses a
 * cached original file, decodes only its top region on the app thread pool, and posts the bitmap
 * back to the main thread. Praise taps call a DataApi endpoint chosen by hawkEye and update the
 * entity only when the server confirms.
 */
package com.valvanor.ccplus.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzc.recyclermod.RecyclerViewUtils;
import com.qiyesq.common.utils.TransformPicasso;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.valvanor.ccplus.CCApplicationDelegate;
import com.valvanor.ccplus.R;
import com.valvanor.ccplus.api.DataApi;
import com.valvanor.ccplus.api.http.Callback;
import com.valvanor.ccplus.api.http.HttpError;
import com.valvanor.ccplus.imageloader.ImageDownloader;
import com.valvanor.ccplus.model.PraiseResult;
import com.valvanor.ccplus.model.TopicEvent;
import com.valvanor.ccplus.model.WaterFallResp.Entity;
import com.valvanor.ccplus.ui.hawkeye.HawkEyeDetailActivity;
import com.valvanor.ccplus.ui.topic.FreshDetailActivity;
import com.valvanor.ccplus.utils.ToastUtil;
import com.valvanor.ccplus.widget.DebouncingClickListener;
import com.valvanor.ccplus.widget.HrefTextView;
import com.valvanor.ccplus.widget.ScaleImageView;
import com.valvanor.ccplus.widget.animator.LikeAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Adapter positions index directly into entities, and they are also the keys of scaleInfos, so
 * both must change together.
 */
public class WaterFallAdapter extends RecyclerView.Adapter {
    private List<Entity> entities = new ArrayList<>();
    private OnItemActionListener actionListener;
    private RecyclerView recyclerView;
    private String baseUrl;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Chooses between the two detail screens and the two praise endpoints. It defaults to false
     * until setHawkEye is called.
     */
    private boolean hawkEye;

    /**
     * Caches one position's measured image so rebinding a recycled row skips the size parsing and
     * scale calculation. scale is what calculateScale returned, and tooHeight is what isTooHeight
     * reported right after it.
     */
    class ScaleInfo {
        public float scale;
        public boolean tooHeight;
    }

    /**
     * Loads one url into one view. The view's tag marks which load currently owns the view, and
     * only that load may set its bitmap.
     */
    private class LoadHeightImage {

        ScaleImageView imageView;
        String url;

        /**
         * Tagging the view in the constructor, before any loading starts, makes every older
         * pending load for this view stale, so their results fail the handler's tag check.
         */
        public LoadHeightImage(Context context, ScaleImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
            imageView.setTag(this);
        }

        /**
         * Decoding runs on the shared thread pool, but the bitmap must be set on the UI thread.
         * Results are posted here with what == 1, and any other message is ignored. A result is
         * dropped once a newer load took the view (its tag).
         */
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (imageView.getTag() == LoadHeightImage.this)
                            imageView.setImageBitmap((Bitmap) msg.obj);
                        break;
                }
            }
        };

        // Decodes only the top region of the image that fits the view's scale
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
        private Bitmap decodeScaled(File file) {
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getPath(), true);
                int width = decoder.getWidth();
                int height = decoder.getHeight();

                Timber.v("width:" + width + "  height:" + height);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, which halves the
                // memory used by a tall region.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;

                // The decoded height is the width divided by the view's scale and clamped to the
                // real height. For example, width 1000 and scale 0.5 give destY 2000: a
                // 5000-pixel-tall image is cut to rows 0 to 2000, while a 1500-tall one keeps all
                // 1500. A scale of 0 divides to infinity, which casts to Integer.MAX_VALUE and is
                // then clamped to the height.
                int destY = (int) (width / imageView.getScale());
                Rect rect = new Rect(0, 0, width, destY > height ? height : destY);
                Bitmap region = decoder.decodeRegion(rect, opts);
                // The decoder is released once the region is decoded. The returned bitmap does not
                // need the decoder afterwards.
                decoder.recycle();
                return region;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Set by load() and read again in the download callback, so the decode uses the same path
         * the file was saved to.
         */
        File cacheFile;

        /**
         * The decode runs off the main thread. A non-null result goes to the handler as what == 1,
         * the only code that handleMessage acts on.
         */
        private void decodeInBackground(final File file) {
            CCApplicationDelegate.getInstance().mThreadPool.execute(new Runnable() {
                @Override
                public void run() {

                    Bitmap b = decodeScaled(file);
                    if (b != null) {

                        Message msg = handler.obtainMessage();
                        msg.obj = b;
                        msg.what = 1;
                        msg.sendToTarget();
                    }

                }
            });
        }

        /**
         * Uses the cached original file when it exists, and otherwise downloads to that path and
         * decodes after saving. An empty url only logs. If getOriginalFile returns null, neither
         * branch runs and nothing loads.
         */
        public void load() {
            if (TextUtils.isEmpty(url)) {
                Timber.d("url must not be null");
                return;
            }
            cacheFile = CCApplicationDelegate.getInstance().mOkHttpDownloader.getOriginalFile(url);
            if (cacheFile != null && cacheFile.exists()) {
                Timber.d("当前图片已缓存于SDCard:" + url);
                decodeInBackground(cacheFile);
            } else if (cacheFile != null) {
                Timber.d("当前图片没有本地缓存,开始fetch:" + url);
                CCApplicationDelegate.getInstance().mOkHttpDownloader.saveToPictures(CCApplicationDelegate.getInstance().mThreadPool,
                        Uri.parse(url), cacheFile.getAbsolutePath(), new ImageDownloader.OnPictureSavedListener() {
                            @Override
                            public void onPictureSaved(String path, Uri uri) {
                                Timber.d("图片保存成功\n 路径：" + path);
                                decodeInBackground(cacheFile);
                            }
                        },false);
            }
        }
    }

    /**
     * Keyed by adapter position, not by entity id. Any change that shifts existing positions must
     * clear it, as replaceItems, clearItems and removeById do. addItems only appends, so the
     * existing keys stay valid.
     */
    SparseArray<ScaleInfo> scaleInfos = new SparseArray<>();

    /**
     * Looks up the child views once per holder. The whole card handles both click and long click.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        View rootView;
        ScaleImageView scaleImage;
        HrefTextView content;
        TextView praiseCount;
        ImageView praiseIcon;
        ImageView icon;
        TextView name;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.scaleImage = rootView.findViewById(R.id.image_in_waterfall);
            this.content = rootView.findViewById(R.id.content);
            this.icon = rootView.findViewById(R.id.icon);
            this.name = rootView.findViewById(R.id.name);
            this.praiseIcon = rootView.findViewById(R.id.praise_in_waterfall_iv);
            this.praiseCount = rootView.findViewById(R.id.praise_in_waterfall_tv);
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is resolved when the click happens rather than captured at bind time.
            int position = RecyclerViewUtils.getAdapterPosition(recyclerView, this);
            Entity entity = entities.get(position);

            // Both screens receive the card's image view and the entity id. The listener is told
            // about the click only after the activity has been started.
            if (!hawkEye) {
                FreshDetailActivity.start((AppCompatActivity) context, v.findViewById(R.id.image_in_waterfall), entity.id);
            } else {
                HawkEyeDetailActivity.start((AppCompatActivity) context, v.findViewById(R.id.image_in_waterfall), entity.id);
            }

            Timber.d("onClick: " + entity.id + " count:" + getItemCount());
            if (actionListener != null) {
                actionListener.onItemClick(v, entity);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = RecyclerViewUtils.getAdapterPosition(recyclerView, this);
            Entity entity = entities.get(position);
            // The long click is consumed only when a listener exists and returns true. Otherwise
            // it returns false and the event is not consumed here.
            if (actionListener != null && actionListener.onItemLongClick(v, entity)) {
                return true;
            }
            return false;
        }
    }


    /**
     * animate is true only after a successful toggle, and the animation plays only when the new state
     * is praised. Binding passes false so recycled rows never animate.
     */
    void updatePraiseState(TextView praiseCount, ImageView praiseIcon, Entity entity, boolean animate) {
        //刷新UI 的点赞数
        praiseCount.setText(entity.praisedCount + "");
        //刷新UI 的点赞图标
        praiseIcon.setImageResource(entity.isPraised ? R.drawable.cc3_waterfall_item_like : R.drawable.cc3_waterfall_item_unlike);
        //开始动画
        if (animate && entity.isPraised) {
            new LikeAnimator().start(praiseIcon, 500L, 0L, new AccelerateDecelerateInterpolator(), null);
        }
    }

    /**
     * Sends the opposite of the entity's current state and changes the entity only when the
     * server's result is true. For example, with isPraised false the request asks for true; on
     * success isPraised becomes true and a returned count of -3 is stored as 3.
     */
    private void togglePraise(final TextView praiseCount, final Entity entity, final ImageView praiseIcon, final int position) {
        //服务器点赞,点赞时要传入一个点赞还是取消点赞的boolean值
        if (!hawkEye) {
            DataApi.praiseFresh(entity.id, !entity.isPraised, new Callback() {
                public void handleResult(PraiseResult praise, Response response) {
                    // A false result leaves the entity untouched and only shows a toast.
                    if (praise.result) {
                        //服务器点赞成功,更新对象内部的状态
                        entity.isPraised = !entity.isPraised;
                        entity.praisedCount = Math.abs(praise.praisedCount);
                        Timber.d(praise.toJson());
                        updatePraiseState(praiseCount, praiseIcon, entity, true);
                        // Rebinds the position captured at bind time, so the rest of the card is
                        // redrawn from the updated entity.
                        notifyItemChanged(position);
                    } else {
                        //服务器点赞失败,不更新entity
                        ToastUtil.show("点赞失败");
                    }
                }

                @Override
                public void failure(HttpError error) {
                    error.printStackTrace();
                    Timber.d(error.getMessage());
                    ToastUtil.show(R.string.net_error_tip);
                }

                @Override
                public void success(Object result, Response response) {
                    // The result arrives as Object and is cast to PraiseResult before the shared
                    // handling.
                    handleResult((PraiseResult) result, response);
                }
            });
        } else {
            // Same flow as the branch above, using the hawk-eye endpoint.
            DataApi.praiseHawkEye(entity.id, !entity.isPraised, new Callback() {
                public void handleResult(PraiseResult praise, Response response) {
                    if (praise.result) {
                        //服务器点赞成功,更新对象内部的状态
                        entity.isPraised = !entity.isPraised;
                        entity.praisedCount = Math.abs(praise.praisedCount);
                        Timber.d(praise.toJson());
                        updatePraiseState(praiseCount, praiseIcon, entity, true);
                        notifyItemChanged(position);
                    } else {
                        //服务器点赞失败,不更新entity
                        ToastUtil.show("点赞失败");
                    }
                }

                @Override
                public void failure(HttpError error) {
                    error.printStackTrace();
                    Timber.d(error.getMessage());
                    ToastUtil.show(R.string.net_error_tip);
                }

                @Override
                public void success(Object result, Response response) {
                    handleResult((PraiseResult) result, response);
                }
            });
        }

    }

    /**
     * Called after the adapter's own handling. onItemLongClick's return value decides whether the
     * long click is consumed.
     */
    public interface OnItemActionListener {
        void onItemClick(View view, Entity entity);

        boolean onItemLongClick(View view, Entity entity);
    }

    /**
     * Appends and notifies only the inserted range, so existing rows and their cached scales stay
     * valid. A null list is ignored, and an empty list makes addAll return false, so nothing is
     * notified.
     */
    public void addItems(List<Entity> datas) {
        if (datas != null) {
            int start = entities.size();
            if (entities.addAll(datas)) {
                notifyItemRangeInserted(start, datas.size());

            }
        }
    }

    /**
     * Clears scaleInfos because every position may now belong to another entity. A null list
     * leaves the current items as they are.
     */
    public void replaceItems(List<Entity> datas) {
        if (datas != null) {
            entities.clear();

            scaleInfos.clear();
            if (entities.addAll(datas)) {
                notifyDataSetChanged();
            }
        }
    }


    public void clearItems() {
        entities.clear();

        scaleInfos.clear();
        notifyDataSetChanged();
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Removes only the first entity whose non-empty id matches. It breaks right after the removal,
     * so iteration never continues over the changed list. The scale cache is cleared because later
     * items shift up one position.
     */
    public void removeById(String id) {
        for (Entity entity : entities) {
            if (!TextUtils.isEmpty(entity.id) && entity.id.equals(id)) {
                entities.remove(entity);
                scaleInfos.clear();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Copies praise and comment state into every entity whose id matches, and notifies each one at
     * its own index.
     */
    public void updateFromTopicEvent(TopicEvent event) {
        for (Entity entity : entities) {
            if (!TextUtils.isEmpty(entity.id) && entity.id.equals(event.id)) {
                entity.isPraised = event.isPraised;
                entity.commentCount = event.commentCount;
                entity.praisedCount = event.praisedCount;
                entity.isPraised = event.isPraised;
                notifyItemChanged(entities.indexOf(entity));
            }
        }
    }

    /**
     * Each item gets half the spacing on its left and right, so two neighbouring items together
     * leave a full gap. With spacing 10, that is left 5, right 5 and bottom 10, plus top 10 for
     * positions 0 and 1 only.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing;
            int pos = parent.getChildAdapterPosition(view);
            if (pos == 0 || pos == 1) {
                outRect.top = spacing;
            }
        }
    }

    /**
     * onClick casts context to AppCompatActivity, so the context passed here must be one.
     */
    public WaterFallAdapter(OnItemActionListener listener, RecyclerView recyclerView, Context context) {
        this.actionListener = listener;
        this.recyclerView = recyclerView;
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return entities.size();
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the item view itself.
     */
    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_waterfall, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    public void bindItem(final ViewHolder holder, final int position) {
        if (entities.size() == 0) {
            return;
        }

        final Entity entity = entities.get(position);
        //取出URL ,取出宽和高 ,计算出需要显示的高
        if (entity.imageInfo != null) {
            // Size parsing and scale calculation run only the first time a position is bound.
            // Later binds reuse the cached values.
            ScaleInfo scaleInfo = scaleInfos.get(position);
            if (scaleInfo == null) {
                entity.imageInfo.parseSize();

                scaleInfo = new ScaleInfo();

                // isTooHeight is read immediately after calculateScale, on the same view, so the
                // cached flag matches that calculation.
                scaleInfo.scale = holder.scaleImage.calculateScale(entity.imageInfo.width, entity.imageInfo.height);
                scaleInfo.tooHeight = holder.scaleImage.isTooHeight();

                scaleInfos.put(position, scaleInfo);
            }
            holder.scaleImage.setTooHeight(scaleInfo.tooHeight);
            holder.scaleImage.setScale(scaleInfo.scale);

        } else {
            holder.scaleImage.setTooHeight(false);
        }

        // Normal images go through Picasso. Clearing the tag first makes any pending
        // LoadHeightImage for this recycled view drop its result.
        if (!holder.scaleImage.isTooHeight()) {
            holder.scaleImage.setTag(null);
            Picasso.with(context)
                    .load(entity.imageInfo != null ? baseUrl + entity.imageInfo.imgShortPath : null)
                    .centerInside()
                    .error(R.drawable.cc_bg_default_image)
                    .placeholder(R.drawable.cc_bg_default_image)
                    .fit()
                    .into(holder.scaleImage);
        } else {
            // Cancels any Picasso request on this view so it cannot overwrite the region bitmap.
            // The new LoadHeightImage takes the tag.
            Picasso.with(context).cancelRequest(holder.scaleImage);
            new LoadHeightImage(context, holder.scaleImage, entity.imageInfo != null ? baseUrl + entity.imageInfo.imgShortPath : null).load();
        }
        if (entity.sponsor != null) {
            if (!TextUtils.isEmpty(entity.sponsor.nickName)) {
                // Names longer than 7 characters are cut to 7 plus "...". For example, a
                // 10-character name shows its first 7 characters followed by "...".
                String nickName = entity.sponsor.nickName.length() > 7 ? entity.sponsor.nickName.substring(0, 7) + "..." : entity.sponsor.nickName;
                holder.name.setText(nickName);
            } else {
                holder.name.setText("");
            }
            Picasso.with(context)
                    .load(baseUrl + entity.sponsor.photoUrl)
                    .error(R.drawable.default_circle)
                    .transform(TransformPicasso.circle(150.0F))
                    .placeholder(R.drawable.default_circle)
                    .centerCrop()
                    .fit()
                    .into(holder.icon);
        } else {
            // Cancels the previous binding's avatar request so a recycled card does not end up
            // showing another author's photo.
            holder.name.setText("");
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageResource(R.drawable.default_circle);
        }

        updatePraiseState(holder.praiseCount, holder.praiseIcon, entity, false);

        // Created on every bind, so it captures this entity and position. A recycled holder
        // therefore never praises the item it showed before.
        DebouncingClickListener singleClick = new DebouncingClickListener() {
            @Override
            public void doClick(View v) {
                togglePraise(holder.praiseCount, entity, holder.praiseIcon, position);
            }
        };

        holder.praiseCount.setText(entity.praisedCount + "");
        holder.praiseCount.setOnClickListener(singleClick);
        holder.praiseIcon.setOnClickListener(singleClick);
        holder.content.setHrefText(entity.getContent(), null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public void setHawkEye(boolean hawkEye) {
        this.hawkEye = hawkEye;
    }
}
