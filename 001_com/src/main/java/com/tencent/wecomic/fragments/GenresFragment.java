/*
 * Shows a genre browsing page: a background task fetches the tag groups, a synthetic "All" entry
 * is put first, and the groups fill a vertical title list. Picking a title stores its tag id in
 * the comic list controller and reloads a grid of comics for it, and the genre's labels appear in
 * a horizontal strip. The sort menu and the label taps also clear and reload the grid. The shared
 * fields sortMode, selectedLabelView and the controller's tagId are all read by loadPage, so each
 * must be set before the reload that should use it. Every content view stays hidden until the
 * genre load succeeds, and the first selectGenre(0) call starts the first comics load.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.style.RelativeSizeSpan;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.CenterLayoutManager;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.TagListResponse;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.FragmentLauncher;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the error retry view, the sort text, the generated label views
 * (id 100) and views with id0, telling them apart by view id.
 */
public class GenresFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Pairs a tag group with its selection flag; the title view holder reads the flag to style the
	 * row and show the indicator.
	 */
	private static class GenreItem {
		TagListResponse.ComicTagGroup item;
		boolean selected;
	}

	/**
	 * Result of the genre task: success stays false and items stays null unless the response
	 * parses and its errorCode is 2.
	 */
	private static class GenreListResult {
		boolean success;
		ArrayList<TagListResponse.ComicTagGroup> items;
	}

	private View titleLayout;
	private TextView sortTextView;
	private HorizontalScrollView labelScrollView;
	private LinearLayout labelContainer;
	private GenreTitleAdapter titleAdapter;
	private FrameLayout goDownLayout;
	private LottieAnimationView goDownAnimation;
	private RecyclerView genreRecyclerView;
	private View endLayout;
	private BottomOverScrollBehaviour overScrollBehaviour;
	private View errorLayout;
	private View loadingLayout;
	private TextView selectedTitleView;
	private View selectedLabelView;
	private ComicListController comicListController;
	/**
	 * Number of grid columns; the item decoration uses it to find each item's column.
	 */
	private int columnCount;
	/**
	 * Left and right insets per column, stored as pairs so column c uses entries 2c and 2c+1;
	 * computed once, from the list width at the first decoration call.
	 */
	private int[] itemOffsets;
	/**
	 * Holds the loaded groups after applyGenres has put "All" at index 0, so its indexes match
	 * title adapter positions.
	 */
	private GenreListResult loadResult;
	private ProgressBar autoPagingProgress;

	/**
	 * Content views kept hidden until the genre list loads; onPostResult makes them visible only
	 * on success.
	 */
	private ArrayList<View> anchoredViews = new ArrayList<>();

	@Override
	protected int getLayoutResource() {
		return R.layout.f_genres;
	}

	@Override
	public String getEnterOrLeavePageName() {
		return "GenresPage";
	}

	@Override
	public String getPageName() {
		return "GenresPage";
	}

	/**
	 * The page counts as a root page only inside MainActivity; showBackIcon returns the opposite.
	 */
	@Override
	public boolean isRootPage() {
		return mBaseActivity instanceof MainActivity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fl_genre_error_parent: {
				// Swaps the error view for the loading view before retrying; loadGenres skips the
				// request if a task with its tag still exists.
				loadingLayout.setVisibility(View.VISIBLE);
				errorLayout.setVisibility(View.GONE);
				loadGenres();
			}
			break;
			case R.id.tv_sort: {
				// On API 24 and up the menu is anchored at the view's bottom-right corner.
				if (Build.VERSION.SDK_INT >= 24) {
					v.showContextMenu(v.getWidth(), v.getHeight());
				} else if (Build.VERSION.SDK_INT >= 23) {
					v.showContextMenu();
				} else {
					v.showContextMenu();
				}
			}
			break;
			case 100: {
				// Tapping the label that is already selected does nothing, so it never triggers a
				// reload.
				if (v == selectedLabelView) {
					return;
				}
				// The tag is the TagLabel that showGenreLabels attached to this view.
				TagListResponse.ComicTagGroup.TagLabel label = (TagListResponse.ComicTagGroup.TagLabel) v.getTag();
				HashMap<String, String> params = new HashMap<>();
				params.put("page_id", getPageName());
				params.put("mod_id", "10070002");
				params.put("mod_name", "buttontools");
				params.put("button_id", String.valueOf(label.labelId));
				BeaconWrapper.trackEventWithParams("OnPageClick", params);
				if (selectedLabelView != null) {
					selectedLabelView.setSelected(false);
				}
				v.setSelected(true);
				// Set before the reload: the list's background load reads the selected label.
				selectedLabelView = v;
				comicListController.clearData();
				comicListController.refreshList();
			}
			break;
			case R.id.id0: {
				// Moves the bold red style from the previously selected title view to this one;
				// selectedTitleView must already hold a view, because its style is reset
				// unconditionally.
				if (selectedTitleView != v) {
					TextView genreView = (TextView) v;
					genreView.setTypeface(Typeface.DEFAULT_BOLD);
					genreView.setTextColor(getColor(R.color.app_main_text_color_red));
					selectedTitleView.setTextColor(getColor(R.color.app_main_text_color_light));
					selectedTitleView.setTypeface(Typeface.DEFAULT);
					selectedTitleView = genreView;
					// The view's tag is an index into loadResult.items, and setTagId reloads the
					// list right after clearData empties it.
					int pos = (int) v.getTag();
					TagListResponse.ComicTagGroup genre = loadResult.items.get(pos);
					comicListController.clearData();
					comicListController.setTagId(genre.tagId);
				}
			}
			break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones get 2 columns, other devices 5; createLayoutManager works out the same value on
		// its own, and the two must agree or the decoration's column index will not match the
		// grid.
		columnCount = mRunningOnPhone ? 2 : 5;
	}

	@Override
	protected void onFindViews(View view) {
		titleLayout = view.findViewById(R.id.cl_genre_title_layout);
		sortTextView = titleLayout.findViewById(R.id.tv_sort);
		sortTextView.setOnClickListener(this);
		// The menu is rebuilt from the string array each time it opens; each item's id and order
		// equal its array index, and sortMenuListener uses that index as the new sortMode. Text is
		// shown at 80% size.
		sortTextView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				String[] menuItems = getResources().getStringArray(R.array.comics_sort_by_category_array);
				for (int i = 0; i < menuItems.length; i++) {
					SpanAppendBuilder spanText = new SpanAppendBuilder();
					spanText.append(menuItems[i], new RelativeSizeSpan(0.8f), 0);
					menu.add(Menu.NONE, i, i, spanText).setOnMenuItemClickListener(sortMenuListener);
				}
			}
		});

		labelScrollView = view.findViewById(R.id.hsv_label);
		anchoredViews.add(labelScrollView);
		CoordinatorLayout.LayoutParams labelScrollParams = (CoordinatorLayout.LayoutParams) labelScrollView.getLayoutParams();
		// Lays the label strip out below the title layout.
		labelScrollParams.setBehavior(new TitleOffsetBehaviour());
		// The scroll view's only child holds the generated label views.
		labelContainer = (LinearLayout) labelScrollView.getChildAt(0);

		genreRecyclerView = view.findViewById(R.id.rv_genre_list);
		anchoredViews.add(genreRecyclerView);
		genreRecyclerView.setLayoutManager(new CenterLayoutManager(mBaseActivity));
		genreRecyclerView.addOnScrollListener(new GenreListScrollListener());
		genreRecyclerView.setNestedScrollingEnabled(false);
		CoordinatorLayout.LayoutParams recyclerParams = (CoordinatorLayout.LayoutParams) genreRecyclerView.getLayoutParams();
		// Fits the genre title list into the space below the title layout.
		recyclerParams.setBehavior(new ListLayoutBehaviour());
		titleAdapter = new GenreTitleAdapter();
		genreRecyclerView.setAdapter(titleAdapter);

		goDownLayout = view.findViewById(R.id.fl_genres_go_down);
		anchoredViews.add(goDownLayout);
		goDownAnimation = goDownLayout.findViewById(R.id.lav_go_down);
		goDownAnimation.setImageAssetsFolder("lt_images/");
		// The "go down" animation loops without end, and the scroll listener only shows or hides
		// its container.
		goDownAnimation.setRepeatCount(LottieDrawable.INFINITE);
		goDownAnimation.playAnimation();

		endLayout = view.findViewById(R.id.fl_genre_end_layout);
		anchoredViews.add(endLayout);
		// Overscroll at the list end starts off; onLoadComicsDone2 turns it on once no next page
		// exists.
		overScrollBehaviour = new BottomOverScrollBehaviour();
		overScrollBehaviour.setSecondChildId(R.id.comics_list);
		overScrollBehaviour.setOverScrollEnabled(false);
		CoordinatorLayout.LayoutParams endLayoutParams = (CoordinatorLayout.LayoutParams) endLayout.getLayoutParams();
		endLayoutParams.setBehavior(overScrollBehaviour);

		View comicsList = view.findViewById(R.id.comics_list);
		anchoredViews.add(comicsList);
		comicListController = new ComicListController(this, comicsList);
		comicListController.setLoadMoreEnabled(true);
		RecyclerView listView = comicListController.getRecyclerView();
		RecyclerView.ItemAnimator animator = listView.getItemAnimator();
		if (animator != null) {
			// Item change animations take zero time.
			animator.setChangeDuration(0L);
		}
		listView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
									   @NonNull RecyclerView.State state) {
				// Insets depend on the column: pos % columnCount picks the column's left and right
				// values. The first row (positions 0 to columnCount-1) also gets the title height
				// plus the label strip height plus 12dp on top so it starts below those views, and
				// later rows get only 12dp. Example with 2 columns: position 3 is column 1, uses
				// itemOffsets[2] and [3], and gets a 12dp top inset.
				if (itemOffsets == null) {
					itemOffsets = SpanWidthCalculator.computeSpanWidths(parent.getWidth(),
							getDimension(R.dimen.dimen_16dp), getDimension(R.dimen.dimen_12dp), columnCount);
				}
				int pos = parent.getChildAdapterPosition(view);
				int spanIndex = pos % columnCount;
				// A view without an adapter position (a negative value) gets no insets.
				if (pos < 0) {
					outRect.set(0, 0, 0, 0);
				} else {
					int left = itemOffsets[spanIndex * 2];
					int right = itemOffsets[spanIndex * 2 + 1];
					if (pos <= columnCount - 1) {
						outRect.set(left, titleLayout.getHeight() + labelScrollView.getHeight() +
								getDimension(R.dimen.dimen_12dp), right, 0);
					} else {
						outRect.set(left, getDimension(R.dimen.dimen_12dp), right, 0);
					}
				}
			}
		});

		errorLayout = view.findViewById(R.id.fl_genre_error_parent);
		errorLayout.setOnClickListener(this);
		loadingLayout = view.findViewById(R.id.cl_genre_loading);
		autoPagingProgress = view.findViewById(R.id.pb_auto_paging_loading);
		autoPagingProgress.setVisibility(View.GONE);

		// Content stays hidden while the first genre request runs.
		for (View v : anchoredViews) {
			v.setVisibility(View.GONE);
		}
		loadGenres();
	}

	@Override
	protected FragmentMonitor onCreateFragmentMonitor() {
		return new PageDurationMonitor(this) {
			@Override
			protected void appendReportParams(HashMap<String, String> map) {
				// mod_id is the selected genre id, or an empty string before any genre has been
				// selected.
				map.put("mod_id", getCurrentGenreId());
				map.put("refer", getPrevPageNameSafe());
			}
		};
	}

	@Override
	protected boolean showBackIcon() {
		return !(mBaseActivity instanceof MainActivity);
	}

	@Override
	protected void onVisibleChanged(boolean showing) {
		// Showing the page reports views for the visible comics; hiding it clears the reported
		// flags so the next showing reports them again.
		if (showing) {
			comicListController.reportExposure();
		} else {
			comicListController.clearExposureFlags();
		}
	}

	@Override
	public void onPostResult(int loadId, String fragTag, Object result) {
		loadingLayout.setVisibility(View.GONE);
		// The cast expects the result to be a GenreListResult built by loadGenres.
		loadResult = (GenreListResult) result;
		if (loadResult.success) {
			for (View v : anchoredViews) {
				v.setVisibility(View.VISIBLE);
			}
			applyGenres();
		} else {
			// The error view is clickable, and its click retries through onClick.
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	private String getCurrentGenreId() {
		// -1 means no genre has been selected yet; otherwise the tag id of the selected row goes
		// through toGenreId, so "All" (tag 0) gives "10070200".
		if (titleAdapter.selectedPosition == -1) {
			return "";
		}
		return String.valueOf(toGenreId(titleAdapter.genres.get(titleAdapter.selectedPosition).item.tagId));
	}

	private void loadGenres() {
		FragmentManager fm = getFragmentManager();
		// The tag looked up here must match the one passed to execBackgroundTask3, or duplicate
		// loads would not be detected.
		Fragment task = fm != null ? fm.findFragmentByTag("BTF_LoadGenres") : null;
		if (task != null) {
			logW("Exists a task which is loading genres, skip loading.");
			return;
		}

		BackgroundTaskFragment btf = new BackgroundTaskFragment();
		btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
			@Override
			public Object run() {
				GenreListResult result = new GenreListResult();
				RequestBuilder builder = new RequestBuilder();
				builder.setUrl("api/v1.4.0/tag/getList");
				builder.setHeaders(CommonHeaders.getInstance());
				builder.putAttribute("_id", 9);

				HttpCall call = builder.build();
				ResponseParser parser = new ResponseParser(call.execute2());
				Object res = parser.parse();
				if (res instanceof String) {
					String json = (String) res;
					if (Logger.enabled) {
						logI("Resp(api/v1.4.0/tag/getList) = " + json);
					}
					TagListResponse response = ServerResponse.fromJson2(json, TagListResponse.class);
					// errorCode 2 is the only value counted as success; any other value, a null
					// parse or a non-String parse result leaves success false.
					if (response != null && response.errorCode == 2) {
						result.success = true;
						result.items = response.tags;
					}
				}
				return result;
			}
		});
		btf.execBackgroundTask3(this, "BTF_LoadGenres", 0);
	}

	private void applyGenres() {
		// The synthetic "All" group has tag id 0 and goes at index 0, which moves every server
		// group down by one position.
		TagListResponse.ComicTagGroup allTag = new TagListResponse.ComicTagGroup();
		allTag.tagId = 0L;
		allTag.name = getStringSafe(R.string.genre_title_all);
		loadResult.items.add(0, allTag);
		int size = loadResult.items.size();
		ArrayList<GenreItem> genres = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			GenreItem item = new GenreItem();
			item.item = loadResult.items.get(i);
			genres.add(item);
		}
		titleAdapter.setGenres(genres);
		// selectedPosition starts at -1, so selecting position 0 here passes the change check and
		// starts the first comics load.
		titleAdapter.selectGenre(0);
	}

	private void onLoadComicsDone2(boolean nextPageExist) {
		// Load callbacks can arrive after the view is gone; touching views then is skipped.
		if (!mViewAttached) {
			logW("onLoadComicsDone(), but fragment is detached");
			return;
		}
		autoPagingProgress.setVisibility(View.GONE);
		// Overscroll is turned on only when no more pages exist. refreshList turns it off for every
		// new load.
		if (!nextPageExist) {
			overScrollBehaviour.setOverScrollEnabled(true);
		}
	}

	void showGenreLabels(int pos, TagListResponse.ComicTagGroup genre, int prevSelected) {
		// The strip is hidden for "All" and for groups whose labels are null or empty; otherwise
		// its old labels are removed and it is rebuilt.
		if (pos == 0) {
			// First genre fixed as [All]
			labelScrollView.setVisibility(View.GONE);
		} else {
			if (genre.labels == null) {
				labelScrollView.setVisibility(View.GONE);
			} else {
				int count = genre.labels.size();
				if (count == 0) {
					labelScrollView.setVisibility(View.GONE);
				} else {
					labelScrollView.setVisibility(View.VISIBLE);
					labelContainer.removeAllViews();
					for (int i = 0; i < count; i++) {
						TagListResponse.ComicTagGroup.TagLabel label = genre.labels.get(i);
						TextView labelTextView = new TextView(mBaseActivity);
						// Id 100 sends taps on these views to the label branch of onClick, which
						// reads the TagLabel from the tag.
						labelTextView.setId(100);
						labelTextView.setBackgroundResource(R.drawable.bg_genres_label);
						labelTextView.setGravity(Gravity.CENTER);
						labelTextView.setTypeface(Typeface.DEFAULT_BOLD);
						labelTextView.setText(label.labelName);
						labelTextView.setTextSize(11f);
						labelTextView.setTextColor(ContextCompat.getColorStateList(mBaseActivity, R.color.genre_label_text_color));
						labelTextView.setMaxLines(1);
						labelTextView.setTag(label);
						labelTextView.setOnClickListener(this);
						LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						// Every label except the last gets a 12dp right margin, so nothing trails
						// after the final one.
						if (i != count - 1) {
							paramsContainer.rightMargin = getDimension(R.dimen.dimen_12dp);
						}
						labelContainer.addView(labelTextView, paramsContainer);
					}
				}
			}
		}
	}

	private class GenreTitleAdapter extends RecyclerView.Adapter<GenreTitleAdapter.GenreTitleViewHolder> implements View.OnClickListener {
		private ArrayList<GenreItem> genres;
		/**
		 * -1 until the first selection; getCurrentGenreId relies on this value.
		 */
		private int selectedPosition = -1;
		private int indicatorWidth = getDimension(R.dimen.genre_indicator_tile_width);

		GenreTitleAdapter() {}

		@Override
		public int getItemCount() {
			return genres != null ? genres.size() : 0;
		}

		@Override
		public void onClick(View v) {
			GenreTitleViewHolder viewHolder = (GenreTitleViewHolder) v.getTag();
			// The holder is found through the item view's tag, which the holder's constructor
			// sets.
			int pos = viewHolder.getAdapterPosition();
			selectGenre(pos);
		}

		void setGenres(ArrayList<GenreItem> genres) {
			this.genres = genres;
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public GenreTitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.item_genre_title, parent, false);
			return new GenreTitleViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull GenreTitleViewHolder holder, int position) {
			holder.bind(genres.get(position));
		}

		void selectGenre(int pos) {
			// Re-selecting the current row is ignored; otherwise the sub-page event is reported
			// before the list switches to the new genre.
			if (pos != selectedPosition) {
				PageDurationMonitor monitor = (PageDurationMonitor) getFragmentMonitor();
				monitor.reportOnPageEventForSubPage();
				GenreItem genreItem = genres.get(pos);
				TagListResponse.ComicTagGroup genre = genreItem.item;
				// Cleared before setTagId reloads, because loadPage sends a label parameter while
				// selectedLabelView is set and attached.
				selectedLabelView = null;
				comicListController.clearData();
				comicListController.setTagId(genre.tagId);
				genreRecyclerView.smoothScrollToPosition(pos);
				genreItem.selected = true;
				notifyItemChanged(pos);
				int prevSelected = -1;
				// The previous row is un-flagged and rebound only when one exists.
				if (selectedPosition != -1) {
					prevSelected = selectedPosition;
					genres.get(selectedPosition).selected = false;
					notifyItemChanged(selectedPosition);
				}
				selectedPosition = pos;
				showGenreLabels(pos, genre, prevSelected);
			}
		}

		private class GenreTitleViewHolder extends RecyclerView.ViewHolder {
			TextView nameText;
			ImageView indicator;

			GenreTitleViewHolder(@NonNull View itemView) {
				super(itemView);
				nameText = itemView.findViewById(R.id.tv_genre_name);
				indicator = itemView.findViewById(R.id.iv_genre_selected_indicator);
				itemView.setTag(this);
				// titleAdapter is assigned in onFindViews before the adapter is attached, so it is
				// set when holders are created.
				itemView.setOnClickListener(titleAdapter);
			}

			void bind(GenreItem genreItem) {
				nameText.setText(genreItem.item.name);
				nameText.setSelected(genreItem.selected);
				indicator.setVisibility(genreItem.selected ? View.VISIBLE : View.INVISIBLE);
				if (genreItem.selected) {
					// Posted so that the widths are measured. The indicator is a whole number of
					// tiles: enough to cover the name, rounded down, plus one more if that still
					// fits the row. Example: tile 10, name 45, row 60 gives 4 tiles, then 50 is at
					// most 60, so the width is 50; with a row of 48 it stays 40.
					indicator.post(new Runnable() {
						@Override
						public void run() {
							int nameWidth = nameText.getWidth();
							int parentWidth = itemView.getWidth();
							logI("nameWidth = " + nameWidth);
							logI("parentWidth = " + parentWidth);
							int indicatorCount = nameWidth / indicatorWidth;
							if (indicatorWidth * (indicatorCount + 1) <= parentWidth) {
								indicatorCount++;
							}
							ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) indicator.getLayoutParams();
							params.width = indicatorCount * indicatorWidth;
							indicator.setLayoutParams(params);
						}
					});
				}
			}

		}
	}

	/**
	 * Loads and binds the comic grid for the current tagId, sortMode and selected label, and
	 * reports clicks and views as analytics events.
	 */
	private class ComicListController extends BaseListAdapter<Void, ComicListResponse2.ComicInfo, Void> implements View.OnClickListener {
		private long tagId = 0;

		ComicListController(Fragment bindFragment, View listView) {
			super(bindFragment, listView);
		}

		@Override
		public void onClick(View v) {
			// The cover view's tag is its holder; item_seq is 1-based, and the module id is worked
			// out from this controller's tagId.
			int pos = ((ComicItemViewHolder) v.getTag()).getPosition();
			ComicListResponse2.ComicInfo item = getItem(pos);
			if (item != null) {
				String modId = String.valueOf(toGenreId(tagId));
				PageEditor editor = SessionMonitor.getInstance().pageEditor2(getFragmentID());
				editor.setModeId(modId);
				editor.setContent(true);
				HashMap<String, String> params = new HashMap<>();
				params.put("page_id", getPageName());
				params.put("data_type", "content");
				params.put("mod_id", modId);
				params.put("item_type", "comic");
				params.put("item_id", String.valueOf(item.comicId));
				params.put("item_seq", String.valueOf(pos + 1));
				params.put("session_id", modId);
				BeaconWrapper.trackEventWithParams("OnClick", params);
				Bundle extra = new Bundle();
				extra.putParcelable("_item", ComicCard.fromCollection(item));
				com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(GenresFragment.this.getContext(), ComicDetailFragment.class, extra);
			}
		}

		@Override
		protected void registerLayouts(SparseIntArray layoutMap) {
			layoutMap.put(0, R.layout.item_in_a_genre);
		}

		@Override
		protected ArrayList<ComicListResponse2.ComicInfo> loadPage(int page, int loadId) {
			long start = SystemClock.uptimeMillis();
			RequestBuilder builder = new RequestBuilder();
			String genre = "getChapterList";
			String sort = null;
			if(sortMode == 1){
				genre = "getComicList";
			} else if (sortMode == 2) {
				genre = "getColletcionList";
			} else if (sortMode == 3) {
				sort ="asc";
			} else if (sortMode == 4){
				sort = "desc";
			} else {
				genre = "getHotList";
			}
			builder.setUrl("api/v1.4.0/Tag/comics");
			builder.setHeaders(CommonHeaders.getInstance());
			HashMap<String, Object> params = new HashMap<>();
			params.put("list_type", genre);
			params.put("tag_id", tagId);
			params.put("page", page);

			if (sort != null) {
				params.put("sort", sort);
			}
			// The label is sent only while its view is still attached; labels from an earlier
			// genre are removed by showGenreLabels and so have no parent.
			if(selectedLabelView != null && selectedLabelView.getParent() != null){
				Object object = selectedLabelView.getTag();
				if (object instanceof TagListResponse.ComicTagGroup.TagLabel) {
					params.put("label", ((TagListResponse.ComicTagGroup.TagLabel) object).labelId);
				}
			}
			builder.setParams(params);
			builder.putAttribute("_id", 23);
			HttpCall call = builder.build();
			ResponseParser parser = new ResponseParser(call.execute2());
			Object res = parser.parse();
			if (res instanceof String) {
				String json = (String) res;
				logI("Resp(api/v1.4.0/Tag/comics) = " + json);
				ComicListResponse2 response = ServerResponse.fromJson2(json, ComicListResponse2.class);
				if (response != null && response.errorCode == 2) {
					// Whether another page exists sets the page limit: 0 when the server reports a
					// next page, Integer.MAX_VALUE otherwise.
					if (response.hasNextPage) {
						setPageLimit(0);
					} else {
						setPageLimit(Integer.MAX_VALUE);
					}
					return response.comics;
				}
			}
			// Only failures reach here; for example, a failure after 100 ms sleeps another 150 ms
			// before returning null.
			long duration = SystemClock.uptimeMillis() - start;
			// A failed load takes at least 250 ms.
			if (duration < 250) {
				try {
					Thread.sleep(250 - duration);
				} catch (InterruptedException ignored) {
				}
			}
			return null;
		}

		@Override
		protected void onLoadDone(boolean firstPage, boolean noMoreData) {
			// Passes the opposite of noMoreData, so a final page turns overscroll on.
			onLoadComicsDone2(!noMoreData);
		}

		@Override
		protected void onLoadStateChanged(int loadState) {
			// A load-more shows the paging spinner; onLoadComicsDone2 hides it again.
			if (loadState == STATE_LOADING_MORE) {
				autoPagingProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected LinearLayoutManager createLayoutManager() {
			int columnCount = mRunningOnPhone ? 2 : 5;
			// GridLayoutManager extends LinearLayoutManager, so it fits this return type;
			// predictive item animations are turned off.
			GridLayoutManager layoutManager = new GridLayoutManager(mBaseActivity, columnCount) {
				@Override
				public boolean supportsPredictiveItemAnimations() {
					return false;
				}
			};
			return layoutManager;
		}

		@Override
		protected void onVisibleRangeChanged(int start, int end) {
			// Views are reported only while the page is visible to the user. extraFlag marks an
			// item as reported, so each item is reported once until clearExposureFlags resets it.
			if (mIsVisibleToUser) {
				for (int i = start; i <= end; i++) {
					ComicListResponse2.ComicInfo item = getItem(i);
					if (item != null && !item.extraFlag) {
						item.extraFlag = true;
						String modId = getCurrentGenreId();
						HashMap<String, String> params = new HashMap<>();
						params.put("page_id", getPageName());
						params.put("data_type", "content");
						params.put("mod_id", modId);
						params.put("item_type", "comic");
						params.put("item_id", String.valueOf(item.comicId));
						params.put("item_seq", String.valueOf(i + 1));
						params.put("session_id", modId);
						BeaconWrapper.trackEventWithParams("OnView", params);
						if (Logger.enabled) {
							logE("" + modId + " {" + i + "} exposed");
						}
					}
				}
			}
		}

		@Override
		protected ItemViewHolder createViewHolder(int viewType) {
			return new ComicItemViewHolder();
		}

		/**
		 * loadPage reads this field, so it is stored before the reload begins.
		 */
		void setTagId(long tagId) {
			this.tagId = tagId;
			refreshList();
		}

		void refreshList() {
			// Each new load turns load-more back on and turns overscroll off until the last page
			// arrives.
			setLoadMoreEnabled(true);
			overScrollBehaviour.setOverScrollEnabled(false);
			reload();
		}

		/**
		 * Asks for the visible range and reports it the same way onVisibleRangeChanged does,
		 * without the visibility check, because it is called when the page is shown.
		 */
		public void reportExposure() {
			int[] rangeResult = new int[2];
			if (getVisibleRange(rangeResult)) {
				int start = rangeResult[0];
				int end = rangeResult[1];
				for (int i = start; i <= end; i++) {
					ComicListResponse2.ComicInfo item = getItem(i);
					if (item != null && !item.extraFlag) {
						item.extraFlag = true;
						String modId = getCurrentGenreId();
						HashMap<String, String> params = new HashMap<>();
						params.put("page_id", getPageName());
						params.put("data_type", "content");
						params.put("mod_id", modId);
						params.put("item_type", "comic");
						params.put("item_id", String.valueOf(item.comicId));
						params.put("item_seq", String.valueOf(i + 1));
						params.put("session_id", modId);
						BeaconWrapper.trackEventWithParams("OnView", params);
						if (Logger.enabled) {
							logE("" + modId + " {" + i + "} exposed");
						}
					}
				}
			}
		}

		public void clearExposureFlags() {
			// Resets the flag on every loaded item; getItem must return non-null for 0 to count-1.
			int count = getDataCount();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					ComicListResponse2.ComicInfo item = getItem(i);
					item.extraFlag = false;
				}
			}
		}

		private class ComicItemViewHolder extends ItemViewHolder {
			private View coverView;
			private ImageView icon;
			private TextView newOrUpdateText;
			private TextView extraText;
			private TextView nameText;
			private TextView artistText;

			private ComicItemViewHolder() {
				super();
			}

			@Override
			public void initViews(View itemView) {
				coverView = itemView.findViewById(R.id.v_fg_cover);
				coverView.setTag(this);
				coverView.setOnClickListener(ComicListController.this);
				ViewClickCoolDownSet.setClickCoolDown(coverView);
				icon = itemView.findViewById(R.id.iv_icon);
				newOrUpdateText = itemView.findViewById(R.id.tv_extra_new_or_update);
				extraText = itemView.findViewById(R.id.tv_extra_other);
				nameText = itemView.findViewById(R.id.tv_name);
				artistText = itemView.findViewById(R.id.tv_artist);
			}

			@Override
			protected void bindData(ComicListResponse2.ComicInfo comicInfo) {
				// The old cover is cleared first, so a recycled holder does not show the previous
				// comic while the new image loads.
				icon.setImageDrawable(null);
				GlideImageLoader.load(icon, comicInfo.squareCoverUrl);

				int extNewOrUpdate = comicInfo.overtInfo.overtType;
				// overtType 3 shows the "new" text and 6 the "update" text; any other value hides
				// the badge but keeps its space.
				if (extNewOrUpdate == 3) {
					newOrUpdateText.setVisibility(View.VISIBLE);
					newOrUpdateText.setText(R.string.comic_extra_new);
				} else if (extNewOrUpdate == 6) {
					newOrUpdateText.setVisibility(View.VISIBLE);
					newOrUpdateText.setText(R.string.comic_extra_update);
				} else {
					newOrUpdateText.setVisibility(View.INVISIBLE);
				}

				// The same overtType picks the second badge: 1 and 2 show a clock with the free or
				// discount text, 4 the update count, and 5 the more-to-come text. The two value
				// sets do not overlap, so at most one badge is visible.
				int otherExt = comicInfo.overtInfo.overtType;
				if (otherExt == 1) {
					extraText.setVisibility(View.VISIBLE);
					Drawable clock = getDrawable(R.drawable.ic_time_white_9dp);
					// setCompoundDrawables uses the drawable's bounds, so they are set to its
					// intrinsic size first.
					clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
					extraText.setCompoundDrawables(clock, null, null, null);
					extraText.setText(R.string.comic_extra_free);
				} else if (otherExt == 2) {
					extraText.setVisibility(View.VISIBLE);
					Drawable clock = getDrawable(R.drawable.ic_time_white_9dp);
					clock.setBounds(0, 0, clock.getIntrinsicWidth(), clock.getIntrinsicHeight());
					extraText.setCompoundDrawables(clock, null, null, null);
					extraText.setText(getStringSafe(R.string.fmt_comic_extra_discount, comicInfo.overtInfo.discount));
				} else if (otherExt == 4) {
					extraText.setVisibility(View.VISIBLE);
					extraText.setCompoundDrawables(null, null, null, null);
					extraText.setText(getStringSafe(R.string.fmt_comic_extra_crazy_update, comicInfo.overtInfo.crazyUpdateChpCount));
				} else if (otherExt == 5) {
					extraText.setVisibility(View.VISIBLE);
					extraText.setCompoundDrawables(null, null, null, null);
					extraText.setText(R.string.comic_extra_more_update_to_come);
				} else {
					extraText.setVisibility(View.GONE);
				}

				nameText.setText(comicInfo.title);
				// Only the first artist name is shown; the view is hidden when the list is null or
				// empty.
				if (comicInfo.artistNames != null && comicInfo.artistNames.size() > 0) {
					artistText.setVisibility(View.VISIBLE);
					artistText.setText(comicInfo.artistNames.get(0));
				} else {
					artistText.setVisibility(View.GONE);
				}

			}
		}

	}

	/**
	 * Shows the "go down" hint only while the genre list is at its top. Scrolling down hides it,
	 * and scrolling up shows it only once the top is reached. A zero dy shows it when the list is
	 * at the top and can scroll down, hides it when the list cannot scroll either way, and leaves
	 * it unchanged otherwise.
	 */
	private class GenreListScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			boolean upwards = recyclerView.canScrollVertically(-1);
			boolean downwards = recyclerView.canScrollVertically(1);
			if (dy > 0) {
				goDownLayout.setVisibility(View.GONE);
			} else if (dy < 0) {
				if (!upwards) {
					goDownLayout.setVisibility(View.VISIBLE);
				} else {
					goDownLayout.setVisibility(View.GONE);
				}
			} else if (dy == 0) {
				if (!upwards && !downwards) {
					goDownLayout.setVisibility(View.GONE);
				} else if (!upwards && downwards) {
					goDownLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Depends on the title layout so it is laid out again when the title changes; the child is
	 * laid out as usual and then shifted down by the title height, with no shift while that height
	 * is still 0.
	 */
	private class TitleOffsetBehaviour extends CoordinatorLayout.Behavior<View> {
		@Override
		public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
			return dependency.getId() == R.id.cl_genre_title_layout;
		}

		@Override
		public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
			parent.onLayoutChild(child, layoutDirection);
			int offset = titleLayout.getHeight();
			if (offset > 0) {
				child.offsetTopAndBottom(offset);
			}
			return true;
		}

	}

	/**
	 * Places the child from the title's bottom edge to the parent's bottom at its measured width;
	 * returning false while the title height is 0 leaves layout to CoordinatorLayout.
	 */
	private class ListLayoutBehaviour extends CoordinatorLayout.Behavior<View> {
		@Override
		public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
			return dependency.getId() == R.id.cl_genre_title_layout;
		}

		@Override
		public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
			int offset = titleLayout.getHeight();
			if (offset > 0) {
				child.layout(0, offset, child.getMeasuredWidth(), parent.getHeight() - 0);
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Index of the chosen sort menu item, 0 by default; loadPage turns it into the query
	 * parameters.
	 */
	private int sortMode = 0;
	private MenuItem.OnMenuItemClickListener sortMenuListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int selectedIndex = item.getItemId();
			// The list reloads only when the index changes, but the click event is sent every
			// time, with a button id matched to the index.
			if (selectedIndex != sortMode) {
				sortTextView.setText(getResources().getStringArray(R.array.comics_sort_by_category_array)[selectedIndex]);
				sortMode = selectedIndex;
				comicListController.clearData();
				comicListController.refreshList();
			}
			HashMap<String, String> params = new HashMap<>();
			params.put("page_id", getPageName());
			params.put("mod_id", "10070002");
			params.put("mod_name", "buttontools");
			if ( selectedIndex == 0 ) {
				params.put("button_id", "filter_hottest");
			} else if ( selectedIndex == 1) {
				params.put("button_id", "filter_new");
			} else if ( selectedIndex == 2) {
				params.put("button_id", "filter_favorite");
			} else if ( selectedIndex == 3) {
				params.put("button_id", "filter_chapter_asc");
			} else if ( selectedIndex == 4) {
				params.put("button_id", "filter_chapter_desc");
			}
			BeaconWrapper.trackEventWithParams("OnPageClick", params);
			// Returning false leaves the click unconsumed, so the menu's own handling still runs.
			return false;
		}
	};

	/**
	 * Adds a fixed offset to a tag id; for example, tag 5 gives 10070205.
	 */
	private static long toGenreId(long tagId) {
		return tagId + 10070200;
	}

}
