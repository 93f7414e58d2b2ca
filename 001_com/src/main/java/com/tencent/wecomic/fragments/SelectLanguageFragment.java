/*
 * Lists the supported locales in a RecyclerView with one checked row and applies the chosen locale
 * on save. Tapping a row moves selectedPosition, checks the tapped row in place, and notifies only
 * the previously checked row with payload 1 so that it just clears its check. Save compares the
 * choice with the current locale tag. If they differ, it stores the tag under "_locale", sets the
 * app language, sends 104 through the network client, recreates the activity and posts the
 * language to the server on a pool thread. Either way it then enables collection in
 * FireMarkManager, refreshes recommendations and navigates back.
 */
package com.tencent.wecomic.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.LocaleUtil;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.preset.InterceptRecommendModel;
import com.tencent.wecomic.util2.FireMarkManager;

import app.config.Prefs;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectLanguageFragment extends BaseFragment implements View.OnClickListener {
    private LanguageAdapter adapter;

    public SelectLanguageFragment() {
        // The preset key is built here but not used afterwards.
        String postKey = "file_preset_place" + WeComicsApp.getInstance().getLocaleTag();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_select_language;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_language;
    }

    @Override
    protected void onFindViews(View view) {
        RecyclerView languageList = view.findViewById(R.id.rv_languages);
        languageList.setLayoutManager(new LinearLayoutManager(mBaseActivity));
        adapter = new LanguageAdapter();
        languageList.setAdapter(adapter);

        view.findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SelectLanguagePage";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_save :
                String newLanguage = adapter.getSelectedLanguage();
                // Saving an unchanged language skips storing, recreating and the server call, but
                // still runs the three steps after this block.
                if(!newLanguage.equals(WeComicsApp.getInstance().getLocaleTag())) {
                    Prefs.put("_locale", newLanguage);
                    WeComicsApp.getInstance().setLanguage(newLanguage);
                    WeComicsApp.getInstance().getNetClient().send(104);
                    mBaseActivity.recreate();
                    // The request runs on the thread pool; its result is only logged when the
                    // parser returns a String, and it does not affect the screen.
                    ThreadPools.executor.execute(() -> {
                        RequestBuilder builder = new RequestBuilder();
                        builder.setUrl("api/v1.2.8/language/checkout");
                        builder.setHeaders(CommonHeaders.getInstance());
                        HashMap<String, String> params = new HashMap<>();
                        params.put("language", newLanguage);
                        builder.setParams(params);
                        HttpCall call = builder.build();
                        ResponseParser parser = new ResponseParser(call.execute());
                        Object result = parser.parse();
                        if (result instanceof String) {
                            logI("Resp(api/v1.2.8/language/checkout) = " + result);
                        }
                    });
                }
                FireMarkManager.getInstance().setCollectEnabled(true);
                InterceptRecommendModel.refreshRecommend();
                performNavBack();
                break;
        }
    }

    private class LanguageAdapter extends RecyclerView.Adapter
            <RecyclerView.ViewHolder> implements View.OnClickListener {
        /**
         * The supported locale list is read once, when the adapter is created.
         */
        private ArrayList<String> languages = WeComicsApp.getInstance().getSupportedLocales();
        /**
         * Starts at the row matching the current locale (or 0 if none matches) and changes only
         * when the user taps another row.
         */
        private int selectedPosition = Math.max(0, languages.indexOf(WeComicsApp.getInstance().getLocaleTag()));

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(mBaseActivity).inflate(R.layout.item_language, parent, false);
            return new LanguageViewHolder(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
            LanguageViewHolder languageHolder = (LanguageViewHolder) holder;
            // An empty payload list means a full bind. Payload 1 only clears the check, without
            // resetting the text or the listener.
            if (payloads.size() == 0) {
                languageHolder.bind(position);
                return;
            }
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    int type = (int) payload;
                    if (type == 1) {
                        languageHolder.deselect();
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }

        @Override
        public void onClick(View view) {
            LanguageViewHolder languageHolder = (LanguageViewHolder) view.getTag();
            int oldSelectedPosition = selectedPosition;
            // Tapping the row already checked changes nothing. Otherwise the tapped row is checked
            // directly, and the old row is notified so that only it is unchecked.
            if(languageHolder.getAdapterPosition() != selectedPosition) {
                selectedPosition = languageHolder.getAdapterPosition();
                languageHolder.checkerView.setSelected(true);
                adapter.notifyItemChanged(oldSelectedPosition, 1);
            }
        }

        private class LanguageViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView checkerView;

            LanguageViewHolder(View root) {
                super(root);
                titleView = root.findViewById(R.id.tv_language);
                checkerView = root.findViewById(R.id.iv_language_checker);
            }

            void bind(int position) {
                // The listener and tag are set on every bind because holders are recycled; the tag
                // lets onClick find the holder that was tapped.
                titleView.setOnClickListener(LanguageAdapter.this);
                titleView.setTag(this);
                String languageTag = languages.get(position);
                titleView.setText(LocaleUtil.getLanguageName(languageTag));
                // Setting the unchecked case explicitly keeps a recycled holder from showing the
                // check of the row it held before.
                if (position == selectedPosition) {
                    checkerView.setSelected(true);
                } else {
                    checkerView.setSelected(false);
                }
            }

            void deselect() {
                checkerView.setSelected(false);
            }
        }

        /**
         * Returns the tag at the checked row; the locale list must not be empty, or get(0) throws.
         */
        String getSelectedLanguage() {
            return languages.get(selectedPosition);
        }
    }
}
