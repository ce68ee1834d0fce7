/*
 * Binds one News item to a news_item row for EasyAdapter. An item with an image hides the title
 * and loads the picture with Picasso. The loaded picture is saved through Save, and the returned
 * Uri is kept as the image view's tag so that a tap can open it in a viewer. An item without an
 * image shows its title in the item's own color. Both kinds show text with clickable links, date,
 * the time converted by setTime, view and like counts and a liked or unliked icon. Taps on the
 * like icon are passed to the LikeListener registered with the adapter.
 */
package com.eltetix.ourstream.ui.news;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltetix.ourstream.R;
import com.eltetix.ourstream.utils.RadioRestClient;
import com.eltetix.ourstream.utils.Save;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.news_item)
public class NewsViewHolder extends ItemViewHolder<News> {

    @ViewId(R.id.news_text_tv)
    TextView newsText;

    @ViewId(R.id.date_tv)
    TextView date;

    @ViewId(R.id.time_tv)
    TextView time;

    @ViewId(R.id.see_count_tv)
    TextView see;

    @ViewId(R.id.like_count_tv)
    TextView like;

    @ViewId(R.id.news_like_iv)
    ImageView newsLike;

    @ViewId(R.id.news_image_iv)
    ImageView newsImage;

    @ViewId(R.id.news_type_tv)
    TextView title;

    public NewsViewHolder(View view) {
        super(view);
    }

    @Override
    public void onSetValues(News news, PositionInfo positionInfo) {

        if (news.isImage()) {
            title.setVisibility(View.GONE);
            newsImage.setVisibility(View.VISIBLE);

            // Turns the item's stored file path into a full URL for loading.
            final String imagePath = RadioRestClient.getImageAbsoluteUrl(news.getImageFile());

            // Cleared until this item's picture is saved, so a recycled row can't open the previous
            // item's picture, nor a tap before the load a null Uri.
            newsImage.setTag(null);
            newsImage.setEnabled(false);
            Picasso.with(getContext())
                    .load(imagePath)
                    .into(newsImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Assumes Picasso placed a BitmapDrawable in the view.
                            Bitmap bitmap = ((BitmapDrawable) newsImage.getDrawable()).getBitmap();
                            Save save = new Save();
                            String[] strings = imagePath.split("/");
                            Uri uri = save.SaveImage(getContext(), bitmap, strings[4]);
                            newsImage.setTag(uri);
                            newsImage.setEnabled(true);
                        }

                        @Override
                        public void onError() {
                            // After a failed load the view stays disabled with a null tag, so taps
                            // do nothing.
                            newsImage.setEnabled(false);
                        }
                    });
            // Enabled only once the load has succeeded and set the tag.
            newsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Uri saved on the successful load.
                    Uri uri = (Uri) v.getTag();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "image/*");
                    // Hands the saved picture to any app that can view images.
                    getContext().startActivity(intent);
                }
            });
            newsText.setText(news.getText());
            newsText.setMovementMethod(LinkMovementMethod.getInstance());
            date.setText(news.getDate());
            time.setText(setTime(news.getTime()));
            see.setText(news.getSee());
            like.setText(news.getLike());
            if (news.isLiked()) {
                like.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                newsLike.setBackgroundResource(R.drawable.ic_action_liked);
            } else {
                like.setTextColor(getContext().getResources().getColor(R.color.colorNormal));
                newsLike.setBackgroundResource(R.drawable.ic_action_like);
            }
        } else {
            title.setVisibility(View.VISIBLE);
            newsImage.setVisibility(View.GONE);

            title.setText(news.getTitle());
            // The color string must be one that Color.parseColor accepts, such as "#FF0000";
            // otherwise it throws here.
            title.setTextColor(Color.parseColor(news.getTitleColor()));
            newsText.setText(news.getText());
            newsText.setMovementMethod(LinkMovementMethod.getInstance());
            date.setText(news.getDate());
            time.setText(setTime(news.getTime()));
            see.setText(news.getSee());
            like.setText(news.getLike());
            if (news.isLiked()) {
                like.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                newsLike.setBackgroundResource(R.drawable.ic_action_liked);
            } else {
                like.setTextColor(getContext().getResources().getColor(R.color.colorNormal));
                newsLike.setBackgroundResource(R.drawable.ic_action_like);
            }
        }
    }

    /**
     * Parses a 12-hour server time as EET on today's date, so both zones' offsets, summer time
     * included, are today's, and formats it in the device zone with AM/PM. For example,
     * "03:00:00" becomes 02:00 AM in a zone one hour behind. On a parse failure it logs and
     * returns "".
     */
    private String setTime(String time) {
        String newTime = "";
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            sourceFormat.setTimeZone(TimeZone.getTimeZone("EET"));
            SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd ");
            today.setTimeZone(sourceFormat.getTimeZone());
            Date parsed = sourceFormat.parse(today.format(new Date()) + time);
            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat destFormat = new SimpleDateFormat("hh:mm a");
            destFormat.setTimeZone(tz);

            newTime = destFormat.format(parsed);
        } catch (Exception ex) {
            // Logs the error and leaves the empty result in place.
            Log.e("Exception", "" + ex);
        }
        return newTime;
    }

    /**
     * Implemented by the fragment's listener and supplied through the EasyAdapter constructor.
     */
    public interface LikeListener {
        public void onImageViewClicked(News news, ImageView newsLike);
    }

    @Override
    public void onSetListeners() {
        newsLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the listener passed to the adapter, or null if none was passed; the
                // check guards that case.
                LikeListener listener = getListener(LikeListener.class);
                if(listener != null) {
                    // getItem() is the News currently bound to this row, so a recycled row reports
                    // its current item.
                    listener.onImageViewClicked(getItem(), newsLike);
                }
            }
        });
    }
}
