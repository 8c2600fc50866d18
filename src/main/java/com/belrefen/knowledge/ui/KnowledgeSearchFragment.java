/*
 * Drives the question search screen from a local cache. On open it loads the per-subject title
 * files in a knowledge folder into the adapter, then starts SearchAllRequest. When that succeeds
 * it rewrites the file for each subject that came back, saves the new sync time and reloads the
 * adapter from disk. Typing runs the adapter's KnowledgeFilter, and onUiEvent replaces the shown
 * items when it receives event 68. The searchTask field is shared between startSearch,
 * onRequestDone and release.
 */
package com.belrefen.knowledge.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.sylera.snail.cpa.R;

import com.belrefen.account.UserInfo;
import com.belrefen.common.adapter.DividerItemDecoration;
import com.belrefen.common.base.JsonApiRequest;
import com.belrefen.common.base.TitleBarFragment;
import com.belrefen.common.base.TitleBarViews;
import com.belrefen.common.util.AppInfo;
import com.belrefen.common.util.FileUtil;
import com.belrefen.common.util.StringUtil;
import com.belrefen.home.main.FloatPlayerWindow;
import com.belrefen.knowledge.list.KnowledgeFilter;
import com.belrefen.knowledge.list.KnowledgeSearchAdapter;
import com.belrefen.knowledge.model.KnowledgeItem;
import com.belrefen.knowledge.request.SearchAllRequest;
import com.belrefen.user.UserStore;
import com.belrefen.util.http.ResponseCallback;
import com.belrefen.util.ui.listener.UiEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function:拓展问题搜索界面
 */
public class KnowledgeSearchFragment extends TitleBarFragment implements
		ResponseCallback, UiEventListener {

	private EditText searchInput;
	private RecyclerView recyclerView;
	private SearchAllRequest searchTask;
	private KnowledgeSearchAdapter adapter;
	private KnowledgeFilter filter;

	private void startSearch() {
		// Cancels any search still running, so that only the latest request's result reaches
		// onRequestDone.
		if( null != searchTask )
			searchTask.cancel();
		searchTask = new SearchAllRequest( this, (short) 1126 );
		searchTask.start();
	}

	private void reloadList() {
		List< KnowledgeItem > items = loadAllItems();
		if( null != adapter ) {
			adapter.setItems( items );
			// The filter is fetched again after setItems so that typing filters the new item set.
			filter = (KnowledgeFilter) adapter.getFilter();
		}
	}


	/**
	 * read all knowledge lists
	 * @return all knowledge lists
	 */
	private List< KnowledgeItem > loadAllItems() {
		// The ids are comma-separated; split drops trailing empty strings, so 3,7, gives the two
		// ids 3 and 7.
		String id = UserInfo.getInstance().getSeeSubjectIds();
		String [] ids = id.split(",");
		List< KnowledgeItem > items = new ArrayList<KnowledgeItem>();
		List< KnowledgeItem > tmp;
		for( String sid : ids ){
			tmp = readCategoryItems( sid );
			// Subjects without a readable cache file return null and are skipped, so the result
			// can be an empty list but never null.
			if( null != tmp )
				items.addAll(tmp);
		}
		return items;
	}

	/**
	 * 将请求回来的category 列表转换为json 字符串
	 */
	private String toJsonString( List< KnowledgeItem > items ) {
		// Writes the same four keys that readCategoryItems reads back, so the file written here
		// round-trips; any exception leaves the result at its initial value.
		String jsonstring = "";
		try {
			JSONArray array = new JSONArray();
			JSONObject obj;
			for( KnowledgeItem t : items ) {
				obj = new JSONObject();
				obj.put("category_id", t.getCategoryId());
				obj.put("title", t.getTitle());
				obj.put("subject_id", t.getSubjectId());
				obj.put("subject_name", t.getSubjectName());
				array.put( obj );
			}
			jsonstring = array.toString();

		} catch ( Exception e) {
		}
		return jsonstring;
	}

	private List< KnowledgeItem > readCategoryItems( String sid ) {
		// The file name is the subject id, matching the name used when onRequestDone writes the
		// files.
		File dir = FileUtil.getDiskFilesDir(activity, "knowledge" );
		File file = new File( dir,sid) ;
		if( file.exists() ) {
			try {
				// 本地读取
				String content = FileUtil.readFileToString(file);
				JSONArray array = new JSONArray(content);
				JSONObject obj;
				// An empty array falls through to return null, the same as a missing file.
				if( 0 < array.length() ){
					List< KnowledgeItem > items = new ArrayList<KnowledgeItem>();
					KnowledgeItem t;
					for( int i= 0; i < array.length(); i++ ){
						obj = array.optJSONObject(i);
						if( null != obj ) {
							t = new KnowledgeItem();
							t.setCategoryId(obj.optLong("category_id"));
							t.setTitle( obj.optString( "title") );
							t.setSubjectId(obj.optInt("subject_id"));
							t.setSubjectName( obj.optString( "subject_name") );
							items.add(t) ;
						}
					}
					return items;
				}
			} catch ( Exception e) {
				// Read or parse errors are logged and give null instead of propagating.
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected int getLayoutId() {
		return com.sylera.snail.cpa.R.layout.knowledge_search_fm;
	}

	@Override
	public void initViews() {
		super.initViews();
		// The top-right cancel text closes the screen through onClick.
		createRightText(R.string.gen_cancel).setOnClickListener( this );
		RelativeLayout headerLayout = new RelativeLayout( activity );
		LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.gen_btn_topright);
		headerLayout.setLayoutParams(layoutParams);
		// Margins are scaled by screen density: at a density of 2 the right margin is 2 px and the
		// left margin 24 px.
		layoutParams.rightMargin = (int) AppInfo.density;
		layoutParams.leftMargin = (int) ( 12 * AppInfo.density) ;
		searchInput = (EditText) TitleBarViews.createSearchInput(activity, headerLayout, getString(com.sylera.snail.cpa.R.string.knowledge_search_hint_txt), true );
		titleLayout.addView( headerLayout );
		// The adapter starts without items, and the list stays hidden until the first non-empty
		// text.
		adapter = new KnowledgeSearchAdapter( null, this);
		recyclerView = (RecyclerView) contentView.findViewById( com.sylera.snail.cpa.R.id.knowledge_search_recyclerview);
		recyclerView.setLayoutManager( new LinearLayoutManager( activity ));
		recyclerView.addItemDecoration( new DividerItemDecoration() );
		recyclerView.setAdapter( adapter );
		recyclerView.setOverScrollMode( View.OVER_SCROLL_NEVER );
		recyclerView.setVisibility( View.GONE );
		filter = (KnowledgeFilter) adapter.getFilter();

		searchInput.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Non-empty text filters and shows the list; clearing the text only empties the
				// adapter and leaves the list visible.
				if( 0 < s.length() ){
					filter.filter( s );
					recyclerView.setVisibility( View.VISIBLE );
				} else {
					if( null != adapter ) adapter.clearItems();
				}
			}
		});
		// The cached files are shown before the network search starts, so results are available
		// offline and while the request runs.
		reloadList();
		startSearch();
	}

	@Override
	public void onRequestDone( short requestCode) {
		// The callback code carries both the request code and an error type, which are split apart
		// here.
		short what = JsonApiRequest.getCode( requestCode);
		short errorCode = JsonApiRequest.getErrorType( requestCode);
		switch( what ){
			case 1126:
				if( null != searchTask ){
					switch( errorCode ){
						// Only error type 0 is handled; any other outcome leaves the cache and the
						// sync time unchanged.
						case 0:
							Map<Integer,List<KnowledgeItem>> itemMaps = searchTask.getResult();
							if( null != itemMaps ) {
								 for( Integer sid : itemMaps.keySet() ) {
									 List< KnowledgeItem > items = itemMaps.get( sid );
									 // Only subjects with a non-empty list overwrite their file;
									 // subjects not in the reply keep their older cache.
									 if( null != items && 0 < items.size() ) {
										 String itemsString = toJsonString( items );
										 // 将数据存到文件
										 File dir = FileUtil.getDiskFilesDir( activity, "knowledge");
										 File file = new File( dir, sid + "") ;
										 FileUtil.writeStringToFile( file, itemsString );
									 }
								 }
								// The new sync time is stored in UserInfo, saved under
								// knowledgeTimeCache and persisted, so the next SearchAllRequest
								// sends it; when the reply held no categories this block is
								// skipped and the old time stays.
								UserInfo.getInstance().setSyncTime( searchTask.getTimeCache() );
								UserStore.saveLong(activity, "knowledgeTimeCache", searchTask.getTimeCache());
								UserInfo.getInstance().persist(activity);

								// Reads back from disk rather than from the map, so both new and
								// kept subjects show.
								List< KnowledgeItem > items = loadAllItems();
								if( null != items ){
									adapter.setItems( items );
								 	filter = (KnowledgeFilter) adapter.getFilter();
								}
							}
							break;
					}
				}
				break;
		}
	}


	@Override
	public void onUiEvent( short type, Object... data) {
		switch( type ){
			case 68:
				if( 1 <= data.length ){
					// Assumes that data[0] is a List of KnowledgeItem; the cast is unchecked.
					List< KnowledgeItem > items = (List<KnowledgeItem>) data[0];
					adapter.setItems( items );
				}
			break;
		}
	}



	@Override
	public void release() {
		super.release();
		// Cancels the search if it is still running, so onRequestDone is not run for a released
		// screen.
		StringUtil.cancelTasks( searchTask );
	}

	@Override
	public void onClick( View v ) {
		switch( v.getId() ){
			case R.id.gen_btn_topright:
				finishActivity();
				break;
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen resumes it calls the floating player's updateWindowPosition with
		// true.
		FloatPlayerWindow.getInstance().updateWindowPosition( true );
	}
}
