/*
 * Binds NewsObject titles to rows, rendering each title as HTML in a Roboto Light font at the
 * user's text size. A tap on a row's link view opens the item's URL in a viewer app. The list is
 * supplied with setNewsObjectList and read on each bind.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;
import callemex.devices.model.NewsObject;
import callemex.devices.model.TextSizeEnum;
import callemex.devices.utils.Utils;

public class NewsAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private List<NewsObject> newsObjectList = new ArrayList<>();

    public NewsAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given list itself rather than a copy, and a null list shows no rows.
     */
    public void setNewsObjectList(List<NewsObject> objectList) {
        this.newsObjectList = objectList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_item, parent, false);
        return new NewsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final NewsObject newsObject = newsObjectList.get(position);
        // Resolved on every bind, so a changed setting applies as rows rebind; an unknown size
        // falls back to medium.
        TextSizeEnum textSizeEnum = Utils.getTextSizeEnum(context);
        float textSize;
        if (textSizeEnum.equals(TextSizeEnum.SMALL)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_small);
        } else if (textSizeEnum.equals(TextSizeEnum.MEDIUM)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        } else if (textSizeEnum.equals(TextSizeEnum.LARGE)) {
            textSize = context.getResources().getDimension(R.dimen.text_size_large);
        } else {
            textSize = context.getResources().getDimension(R.dimen.text_size_medium);
        }
        if (holder instanceof NewsViewHolder) {
            NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
            // Loaded from assets again on every bind, and a missing file at this path makes
            // createFromAsset throw.
            Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoLight.ttf");
            newsViewHolder.newsTitle.setTypeface(type);
            newsViewHolder.newsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            newsViewHolder.newsTitle.setText(Html.fromHtml(newsObject.getTitle()));

            // Only the link view is clickable, not the whole row.
            newsViewHolder.link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = newsObject.getUrl();
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;
                    // ACTION_VIEW lets the system choose an app that handles the URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return newsObjectList == null ? 0 : newsObjectList.size();
    }

    /**
     * Holds the title and link views, looked up once per inflated row.
     */
    private static class NewsViewHolder extends RecyclerView.ViewHolder {

        TextView newsTitle;
        TextView link;

        public NewsViewHolder(View itemView) {
            super(itemView);

            newsTitle = (TextView) itemView.findViewById(R.id.newsTitle);
            link = (TextView) itemView.findViewById(R.id.link);
        }
    }

}
