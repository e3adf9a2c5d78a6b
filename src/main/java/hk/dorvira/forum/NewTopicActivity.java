/*
 * Screen for composing a new forum topic in the region passed by the launching intent, with a
 * title field, a content field, a six-tab bar and a draggable grid of uploaded images. The tab bar
 * switches between four sticker sets and the image panel, and its last tab deletes a character.
 * initInputs attaches text watchers, restores both fields through EmojiUtils and rebuilds the
 * image list from the saved URL string, and every grid refresh saves that string again. Uploads
 * arrive in onUploadFinished and are inserted before the two fixed camera and note cells that
 * always end imageItems. sendTopic starts PostTopicTask, which reads the inputs on the UI thread,
 * posts them as JSON through submitTopic on a background thread, and opens the new topic on
 * success.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.ImageUpLoadItemBean;
import hk.braderix.m6.json.forum.req.TopicReqForm;
import hk.braderix.m6.json.forum.resp.Topic_TopicNewLayout;
import hk.braderix.m6.json.forum.resp.Upload_UploadLayout;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.ResourceHelper;
import hk.braderix.m6.widget.MyEditText;
import hk.braderix.m6.widget.dragRecyclerview.helper.MyItemTouchCallback;
import hk.braderix.m6.widget.dragRecyclerview.helper.OnRecyclerItemClickListener;
import hk.braderix.m6.widget.dragRecyclerview.utils.ACache;
import hk.braderix.m6.widget.dragRecyclerview.utils.VibratorUtil;
import hk.braderix.m6.widget.previewlibrary.ZoomMediaLoader;
import hk.braderix.m6.widget.previewlibrary.widget.TopicDetailPopImageLoader;

import app.forum.adapter.ImageUploadAdapter;
import app.forum.adapter.StickerGridAdapter;
import app.support.DialogUtils;
import app.support.EmojiUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 新帖
 */
public class NewTopicActivity extends DraggableBaseActivity {

	/**
	 * Used to hide the soft keyboard before a tab switch and before sending.
	 */
	private InputMethodManager inputMethodManager;

	private Toolbar toolbar;
	/**
	 * Region code from the launching intent, sent as the topic's region by submitTopic;
	 * regionLabel is only shown in titleView.
	 */
	private String region;
	private String regionLabel;
	private TextView titleView;
	private RecyclerView imageRecycler;
	private ImageUploadAdapter imageAdapter;
	private GridLayoutManager gridLayoutManager;
	private ItemTouchHelper itemTouchHelper;
	
	private GridView emojiGrid;
	private StickerGridAdapter emojiAdapter;
	private int emojiSize;
	private ImageView avatarButton;
	private ImageView sendButton;
	/**
	 * Tabs 0 to 3 pick sticker sets, 4 shows the image panel and 5 deletes a character; the view
	 * arrays below have this length and are filled in onCreate from ids numbered 1 to 6.
	 */
	private int tabCount = 6;
	private FrameLayout[] tabFrames;
	private LinearLayout[] tabTopLines;
	private LinearLayout[] tabBottomLines;
	private ImageView[] tabBadges;

	private LinearLayout tabBar;
	private EditText titleEdit;
	private MyEditText contentEdit;

	/**
	 * Starts at -1 so the first selectTab(0) from onCreate is not skipped as already selected.
	 */
	private int currentTab = -1;
	private ObjectMapper mapper = JsonUtils.getMapper();
	private String serverHost;

	private ResourceHelper resourceUtils = new ResourceHelper();
	
	private LinearLayout inputPanel;
	private LinearLayout imagePanel;
	/**
	 * Uploaded images followed by exactly two fixed cells, camera then note, from
	 * initDefaultImages; images are always inserted at size()-2 so those two stay last, which
	 * hasImages and the long-press guard rely on.
	 */
	private List imageItems = new ArrayList();
	
	public NewTopicActivity() {
		super("jskc_upload_post",false,true);
	}

	/**
	 * Builds the grid once (adapter, five columns, drag helper) and on later calls only refreshes
	 * it; either way it then saves the joined small-image URLs as the draft and updates the image
	 * badge, so any change to imageItems should be followed by a call here.
	 */
	private void initImageGrid() {
		if(imageAdapter == null ){
			imageAdapter = new ImageUploadAdapter(this,R.layout.layout_upload_pic_item_wrap,imageItems);
			ImageUploadAdapter.ItemActionListener clickHandler=new ImageUploadAdapter.ItemActionListener() {
					@Override
					public void onImageClick(View view, int position, ArrayList images) {
						// Thumbnail bounds are refreshed from the first visible grid position
						// before the preview opens at the tapped position.
						updateThumbBounds(gridLayoutManager.findFirstVisibleItemPosition(), gridLayoutManager, images);
						showImagePreview(position,images);
					}

					@Override
					public void onNoteClick(View view, int position) {
					   // A logged-out user is sent to login; otherwise a photo capture starts
					   // through compressSettings.
					   if (!isLoggedIn()) {
						   openActivity(LoginActivity.class, false);
					   }else{
						   compressSettings.takePhoto(getTakePhoto());
					   }
					}
			};
			MyItemTouchCallback.OnDragListener listener = new MyItemTouchCallback.OnDragListener() {
				@Override
				public void onFinishDrag() {
					// The reordered list is cached under "items", then initImageGrid runs again;
					// the adapter already exists, so that call only refreshes the grid and
					// re-saves the URL draft in the new order.
					ACache.get(NewTopicActivity.this).put("items", (ArrayList) imageItems);
					if(imageAdapter!=null){
						initImageGrid();
					}
				}
			};
			imageAdapter.setOnItemClickListener(clickHandler);
			imageRecycler.setHasFixedSize(false);
			imageRecycler.setAdapter(imageAdapter);
			gridLayoutManager  = new GridLayoutManager(this,5);
			imageRecycler.setLayoutManager(gridLayoutManager);
			// Drags are not started by the helper itself here but by onLongClick below through
			// startDrag.
			itemTouchHelper = new ItemTouchHelper(new MyItemTouchCallback(imageAdapter).setOnDragListener(listener));
			itemTouchHelper.attachToRecyclerView(imageRecycler);
			imageRecycler.addOnItemTouchListener(new OnRecyclerItemClickListener(imageRecycler) {
				@Override
				public void onItemClick(RecyclerView.ViewHolder vh) {

				}

				@Override
				public void onLongClick(RecyclerView.ViewHolder vh) {
					// 相機、備註兩項不可拖動
					if(vh.getAdapterPosition()==imageItems.size()-1 || vh.getAdapterPosition()==imageItems.size()-2){

					}else{
						// Reached only for positions before the last two; with three images (size
						// 5), positions 0 to 2 can be dragged while 3 (camera) and 4 (note)
						// cannot.
						itemTouchHelper.startDrag(vh);
						VibratorUtil.Vibrate(NewTopicActivity.this, 70);
					}
				}
			});
		}else{
            imageAdapter.notifyDataSetChanged();
		}
		// Runs on both the build and the refresh path, so the saved draft always matches the
		// current order.
		List smallPicUrls =imageAdapter.getSmallPicUrls();
		String joinedPicUrls= CollectionUtils.joinList(smallPicUrls);
		DBStoreUtils.INSTANCE.saveForumInputPicUrl(getApplicationContext(),joinedPicUrls);
		updateImageBadge();
	}
	
	/**
	 * 放棄、離開對話框
	 */
	private void showExitDialog() {
		// Confirming clears the saved draft and calls the base class's onBackPressed directly,
		// skipping this class's override so the dialog does not open again.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBStoreUtils.INSTANCE.clearInputDraft(getApplicationContext());
				NewTopicActivity.super.onBackPressed();
			}
		};

		// Both the negative button and cancelling do nothing, so the screen and the draft stay as
		// they are.
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {}
		};

		DialogUtils.showConfirmDialog(this, null, getString(R.string.exit_reply_foum_body),
				null, null, positiveListener, negativeListener, cancelListener);
	}
	
	/**
	 * 刪除最後一個字
	 */
	private void deleteFocusedChar() {
		// Only a focused title or content field gets the delete; focus on any other view, or none,
		// does nothing.
		View focused = getCurrentFocus();
		if (focused == null) return;
		
		EditText inputText = null;
		if (focused.getId() == titleEdit.getId()) {// 主題輸入框
			inputText = titleEdit;
		} else if (focused.getId() == contentEdit.getId()){// 回覆內容
			inputText = contentEdit;
		}
		
		if (inputText != null) {
			// A KEYCODE_DEL down event makes the field delete at the cursor as the backspace key
			// would.
			inputText.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}
	}
	
	/**
	 * Resets imageItems to just the two fixed tail cells; callers then insert images in front of
	 * them.
	 */
	private void initDefaultImages(){
		imageItems.clear();
		ImageUpLoadItemBean camera = new ImageUpLoadItemBean();
		camera.setData_type("camera");
		camera.setData(R.drawable.camera);
		imageItems.add(camera);
		
		ImageUpLoadItemBean note = new ImageUpLoadItemBean();
		note.setData_type("note");
		note.setData(R.drawable.note);
		imageItems.add(note);
	}
	
	private boolean hasImages(){
		if (CollectionUtils.isListEmpty(imageItems)) return false;
		// Subtracts the two fixed cells: size 2 gives 0, so false; size 3 gives 1, so true.
		int total = imageItems.size()-2;
		return total>0;
	}

	/**
	 * Called from PostTopicTask's background thread; returns null when serialization, the POST or
	 * parsing fails or the response is blank, otherwise the parsed response, whose status_code the
	 * caller checks.
	 */
	private Topic_TopicNewLayout submitTopic(OkHttpRequester requester, String title, String content, List pic_list) {
		String server_host = ServerConfig.getHost(getApplicationContext());
		String url_string = "https://" + server_host + "/hkm6/forum/TOPIC";
		String token = DBStoreUtils.INSTANCE.getFcmToken(this.getApplicationContext());
		String dev_id = DBStoreUtils.INSTANCE.getDevId(this.getApplicationContext());
		String lang = "zh-CN";
		// Traditional Chinese devices send zh-TW; all others send zh-CN.
		if(MyApplication.isTraditionalChinese){
			lang = "zh-TW";
		}
		// Logged-out defaults are user "0" with an empty password; sendTopic only starts the task
		// when logged in, so normally the profile's id and password are sent.
		String user_id = "0";
		String password = "";
		if (isLoggedIn()) {
			user_id = userProfile.userProfileItem.id;
			password = userProfile.password;
		}


		TopicReqForm bean = new TopicReqForm();
		bean.lang = lang;
		bean.country_code = "TW";
		bean.install_id = "0";
		bean.user_id = user_id;
		bean.os = "android";
		bean.version = "JSKC";
		bean.app_name = "forum";

		bean.subversion = "";

		bean.version_code = MyApplication.versionCode+"";
		bean.app_version = MyApplication.versionName+"";

		bean.version_secret = "";
		bean.token =token;
		bean.dev_id = dev_id;
		bean.last_connect_date =  "";
		bean.choose_loc =  "TW";
		bean.action =  "jskc_topic_new";
		bean.password = password;

		bean.region = region;
		bean.title = title;
		bean.content = content;
		bean.pic_list = pic_list;
		// The timestamp is taken from startTime, not from the time of sending.
		bean.timestamp = startTime+"";
		String json_form = null;
		try {
			json_form = mapper.writeValueAsString(bean);
		} catch (Exception e) {
			Logger.logException("retrieve json_form error", e);
		}

		if (json_form == null) return null;
		String result = null;
		try {
			// The language string is passed to postForm together with the JSON body; an exception
			// leaves result null.
			result = requester.postForm(url_string, lang, json_form);
		} catch (Exception e) {
			Logger.logException("retrieve syncForumPost error", e);
		}
		
		if(StringUtils.isBlank(result)) return null;
		
		Topic_TopicNewLayout layout = null;
		try {
			layout = mapper.readValue(result, Topic_TopicNewLayout.class);
		} catch (Exception e) {
			Logger.logException("retrieve Topic_TopicNewLayout error", e);
		}
		
		if (layout == null) return null;
		
		return layout;
		
	}

	/**
	 *  转到栏目
	 */
	private void selectTab(int tabIndex) {
		// The badge is refreshed on every tap, including the delete tab and an already selected
		// tab.
		updateImageBadge();
		EditText inputText = null;
		if (getCurrentFocus() != null) {
			if (getCurrentFocus().getId() == titleEdit.getId()) {// 主題輸入框
				inputText = titleEdit;
			} else if (getCurrentFocus().getId() == contentEdit.getId()) {// 回覆內容
				inputText = contentEdit;
			}
		}

		if (inputText != null) {
			inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		}

		// The last tab is an action rather than a panel: it deletes and returns before the
		// highlight or currentTab change, so the panel shown before stays shown.
		if (tabIndex == tabCount - 1) {// 刪除最後一個字
			deleteFocusedChar();
			return;
		}

		if (tabIndex == currentTab) return;// 當前tab
		
		// Highlights only the first five tabs; the delete tab never shows a selected state.
		for (int i = 0; i < tabCount - 1; i++) {
			if (tabIndex == i) {// selected
				tabTopLines[i].setBackgroundColor(getResources().getColor(R.color.logo_color));
				tabBottomLines[i].setBackgroundColor(getResources().getColor(R.color.logo_color));
			} else {// not selected
				tabTopLines[i].setBackgroundColor(getResources().getColor(R.color.divide));
				tabBottomLines[i].setBackgroundColor(getResources().getColor(R.color.bg_white));
			}
		}
		
		currentTab = tabIndex;
		
		// Tabs 0 to 3 share one grid and differ only in the sticker set passed to setType; tab 4
		// swaps the grid for the image panel.
		if (tabIndex == 0) {
			imagePanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);
			emojiAdapter.setType(0);
			emojiAdapter.notifyDataSetChanged();
		} else if (tabIndex == 1) {
			imagePanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);
			emojiAdapter.setType(1);
			emojiAdapter.notifyDataSetChanged();
		} else if (tabIndex == 2) {
			imagePanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);
			emojiAdapter.setType(2);
			emojiAdapter.notifyDataSetChanged();
		} else if (tabIndex == 3) {
			imagePanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);
			emojiAdapter.setType(3);
			emojiAdapter.notifyDataSetChanged();
		} else if (tabIndex == 4) {
			imagePanel.setVisibility(View.VISIBLE);
			emojiGrid.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 更新图片栏目的角标
	 */
	private void updateImageBadge() {

		// Slot 4 of the badge array belongs to the image tab.
		if (hasImages()) {
			tabBadges[4].setVisibility(View.VISIBLE);// 已选择图片
		} else {
			tabBadges[4].setVisibility(View.GONE);
		}		
	}
	
	
	@Override
	public void onUploadFinished(Upload_UploadLayout result) {
		// A null result shows the generic data error, and any status other than "0" shows the
		// server's message; neither adds an item.
		if(result == null ) {
			DialogUtils.showMessageDialog(
					this, "", getString(R.string.data_error), null, null
			);
			return;
		}

		if(!"0".equals(result.status_code)){
			DialogUtils.showMessageDialog(
					this, "", result.status_msg, null, null
			);
			return;
		}
		
		if("0".equals(result.status_code)){
			String picSmall = result.pic_small;
			//加入 图片列表

			String picBig = result.pic_big;
			ImageUpLoadItemBean bean = new ImageUpLoadItemBean();
			bean.setData_type("image");
			bean.setPic_big(picBig);
			bean.setPic_small(picSmall);
			// Inserted just before camera and note, so with only those two cells the image lands
			// at index 0; initImageGrid then refreshes the grid and saves the new URL list.
			imageItems.add(imageItems.size()-2,bean);
			initImageGrid();
		}		
	}
	

	
	@Override
	public void bindDraggableViews() {
		// Builds the grid for the base class; initInputs also calls initImageGrid, and repeat
		// calls only refresh.
		initImageGrid();
	}

	/**
	 * Needs the views found in onCreate, which calls it only after they are bound.
	 */
	public void initInputs() {
		titleEdit.addTextChangedListener(EmojiUtils.createTitleDbWatcher(this));
		contentEdit.addTextChangedListener(EmojiUtils.createDbWatcher(this));
		
		EmojiUtils.restoreDraft(this, titleEdit);
		EmojiUtils.restoreText(this, contentEdit);
		
		// The saved value is the comma-joined small-URL string written by initImageGrid.
		List savedPicUrls= CollectionUtils.splitCommaList(DBStoreUtils.INSTANCE.getForumInputPicUrl(getApplicationContext()));
		initDefaultImages();
		for (int i = 0; i < savedPicUrls.size(); i++) {

			ImageUpLoadItemBean bean = new ImageUpLoadItemBean();
			bean.setData_type("image");
			String smallUrl =(String) savedPicUrls.get(i);
			// The large URL is the small one with every "thumb_" removed, e.g. "p/thumb_a.jpg"
			// gives "p/a.jpg".
			bean.setPic_big(smallUrl.replaceAll("thumb_",""));
			bean.setPic_small(smallUrl);
			// Each saved image goes just before the fixed cells, so the saved order is kept.
			imageItems.add( imageItems.size()-2,bean);
		}
		// Refreshes the grid and writes the same URL list back as the draft.
		initImageGrid();
	}
	
	/**
	 * 发送
	 */
	public void sendTopic() {
		inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		if (!isLoggedIn()) {//未登录
            openActivity(LoginActivity.class, false);
		} else {// 已登录
			// A fresh task each time, since an AsyncTask instance can execute only once.
			new PostTopicTask().execute();
		}
	}
	 
	private class PostTopicTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Volatile because doInBackground sets it on the worker thread while the dialog's cancel
		 * listener reads it on the UI thread.
		 */
		private volatile OkHttpRequester client;
		private Topic_TopicNewLayout result;
		private ProgressDialog progressDialog;
		private List picList;
		private String title;
		private String content;
		/**
		 * The returned flag only mirrors whether result is set; onPostExecute reads result itself.
		 */
		protected Boolean doInBackground(Void... params) {
			Logger.printDebug("doInBackground", "start connect url");
			client = new OkHttpRequester();
			// A cancel that came before the client was set posts nothing.
			if (isCancelled()) return false;
			result = submitTopic(client,title, content,picList);
			return result != null;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(
					NewTopicActivity.this, getString(R.string.alert_adding), true);
			// Cancelling the progress dialog cancels the task, so onPostExecute does not run,
			// and the HTTP client, if doInBackground has already created it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PostTopicTask.this.cancel(false);
					if (client != null) client.cancel();	
				}
			});
			// Title, content and URLs are read here on the UI thread before doInBackground starts,
			// so the worker never touches views and edits made during the upload are not sent.
			title = titleEdit.getText().toString();
			content = contentEdit.getText().toString();
			picList =imageAdapter.getSmallPicUrls();
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Boolean retval) {
		    // Status "0" counts as success: the draft is cleared, isFirstLaunch set and
		    // TopicDetailActivity opened with the new topic_id; any other status shows the server
		    // message.
		    if(result!=null){
                if("0".equals(result.status_code)){
					DBStoreUtils.INSTANCE.clearInputDraft(getApplicationContext());
                    Map data = new HashMap();
					data.put("topic_id",result.topic_id);
					MyApplication.isFirstLaunch = true;
					startActivityWithExtras(TopicDetailActivity.class, data, true);
                }else{
					showAlert(null, result.status_msg);
                }
            }else {
                showAlert(null, getString(R.string.data_error));
            }
			
			// The progress dialog is dismissed on every path here, after the alert or activity
			// start.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			super.onPostExecute(retval);
		}
		
	}

	@Override
	public void onBackPressed() {
		String title = this.titleEdit.getText().toString();
		String note = this.contentEdit.getText().toString();
		
		// Leaves at once only when title and content are blank (whitespace-only counts as blank)
		// and no image is added; otherwise the discard dialog is shown.
		if (!StringUtils.isNotBlank(title) && 
				!StringUtils.isNotBlank(note) &&
				!hasImages()) {// 標題、內容為空且無圖片
			NewTopicActivity.super.onBackPressed();
			return;
		}
		
		showExitDialog();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_topic);

		// Kept for onResume, which passes it to loadAvatar.
		serverHost = ServerConfig.getHost(getApplicationContext());		
		
		initAdView();
		
		// The preview loader is set before any image can be tapped.
		ZoomMediaLoader.getInstance().init(new TopicDetailPopImageLoader());

		region = getIntent().getStringExtra("region");
		regionLabel = getIntent().getStringExtra("region_label");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		setSupportActionBar(toolbar = findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.top_close));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();				
			}
		});
		
		// Sticker drawables inserted into the content field are sized to this text dimension.
		emojiSize = (int) getResources().getDimension(R.dimen.text_size_large);
		avatarButton = findViewById(R.id.camera_button);
		sendButton = findViewById(R.id.note_button);
		inputPanel= findViewById(R.id.content_layout);
		// The sticker grid, image panel, image grid and tab bar all live inside content_layout.
		emojiGrid = (GridView) inputPanel.findViewById(R.id.emoji_gv);
		imagePanel= (LinearLayout) inputPanel.findViewById(R.id.image_panel);
		imageRecycler= (RecyclerView) inputPanel.findViewById(R.id.image_gv);
		
		tabBar = (LinearLayout) inputPanel.findViewById(R.id.tab_bar);
		tabFrames = new FrameLayout[tabCount];
		tabTopLines = new LinearLayout[tabCount];
		tabBottomLines = new LinearLayout[tabCount];
		tabBadges = new ImageView[tabCount];
		for (int i = 0; i < tabCount; i++) {
			// Ids are looked up by names built from i+1, e.g. i=4 gives "frameTab5" and
			// "tab_badge_5"; the frame's tag holds i so the click listener can pass it to
			// selectTab.
			int frame_id = resourceUtils.getIdByName(this.getApplicationContext(), "frameTab" + (i + 1) );
			int top_id =  resourceUtils.getIdByName(this.getApplicationContext(), "tab_under_up_" + (i + 1) );
			int bottom_id =  resourceUtils.getIdByName(this.getApplicationContext(), "tab_under_bottom_" + (i + 1) );
			int badge_id =  resourceUtils.getIdByName(this.getApplicationContext(), "tab_badge_" + (i + 1) );
			tabFrames[i] = (FrameLayout) tabBar.findViewById(frame_id);
			tabTopLines[i] = (LinearLayout) tabBar.findViewById(top_id);
			tabBottomLines[i] = (LinearLayout) tabBar.findViewById(bottom_id);
			tabBadges[i] = (ImageView) tabBar.findViewById(badge_id);
			
			tabFrames[i].setTag(i);
			tabFrames[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = ((Integer) v.getTag()).intValue();
					selectTab(position);
				}
			});
		}

		
		titleEdit = (EditText) findViewById(R.id.title_message_edit);
		contentEdit = (MyEditText) findViewById(R.id.content_message_edit);
		
		titleView = (TextView) findViewById(R.id.last_topic);
		titleView.setText(regionLabel);
		
		emojiAdapter = new StickerGridAdapter(this, 0);
		emojiGrid.setAdapter(emojiAdapter);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cell's tag text is inserted with an ImageSpan over its full length, so the
				// field shows the sticker image while the underlying text stays the tag text.
				SpannableString spannableString = new SpannableString(view.getTag().toString());  
				Drawable drawable = getResources().getDrawable((int) emojiAdapter.getItemId(position));
				drawable.setBounds(0, 0, emojiSize, emojiSize);
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);  
				spannableString.setSpan(imageSpan, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
				// If content is not focused it takes focus with the cursor moved to the end, so
				// the sticker is appended there.
				if (!contentEdit.isFocused()) {
					contentEdit.requestFocus();
					contentEdit.setSelection(contentEdit.getText().length());
				}
				// Inserted at the cursor position rather than replacing any selection.
				contentEdit.getText().insert(contentEdit.getSelectionStart(), spannableString);
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendTopic();
			}
		});
		
		avatarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				// The camera_button view opens login when logged out and otherwise MyInfoActivity.
				if (!isLoggedIn()) {//未登录
					openActivity(LoginActivity.class, false);
		            return;
				}
				
				startActivityIfLoggedIn(MyInfoActivity.class, false);
			}
		});
		
		// Runs after every view is bound; selectTab(0) then shows the first sticker set and sets
		// currentTab.
		initInputs();
		selectTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The avatar is reloaded on every resume, including returns from the login and profile
		// screens.
		loadAvatar(serverHost, avatarButton);
	}

}
