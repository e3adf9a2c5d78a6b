/*
 * Edits an existing forum post, either the main post of a topic or a reply, and returns the
 * server's updated version to the caller. onCreate parses the "topic" and "post" JSON extras, and
 * loadPostData copies the post into the title editor, the content editor (stickers shown as image
 * spans) and a draggable five-column picture grid. The shared `items` list drives the grid, the
 * picture badge and the submission; it always ends with a camera entry and a note entry, and
 * pictures are kept in front of them. SubmitTask snapshots the editors on the UI thread, posts the
 * edit in the background through submitEdit, then finishes with RESULT_OK and the updated topic
 * and post as JSON extras, or shows an alert.
 */
package hk.dorvira.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import hk.braderix.m6.json.forum.resp.PostItem;
import hk.braderix.m6.json.forum.resp.TopicItem;
import hk.braderix.m6.json.forum.resp.Topic_PostEditLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.forum.adapter.ImageUploadAdapter;
import app.forum.adapter.StickerGridAdapter;
import app.support.DialogUtils;
import app.support.EmojiUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

public class EditTopicActivity extends DraggableBaseActivity {

	private LinearLayout tabLayout;
	private LinearLayout panelLayout;

	/**
	 * The tab arrays all have tabCount entries, one per tab. Indexes 0 to 3 pick sticker sets, 4
	 * shows the picture panel and carries the picture badge, and 5 acts as a backspace key.
	 */
	private FrameLayout[] tabFrames;
	private ImageView[] tabBadges;
	private LinearLayout[] tabUnderUp;
	private LinearLayout[] tabUnderBottom;
	private int tabCount = 6;

	private EditText titleEdit;
	private MyEditText contentEdit;

	private LinearLayout customPanel;

	private ImageView sendButton;
	private RecyclerView picRecyclerView;
	private GridLayoutManager gridLayoutManager;
	private ImageUploadAdapter picAdapter;

	private GridView emojiGrid;
	private ImageView avatarImage;

	private TextView hintView;

	private TopicItem topicItem;
	private PostItem postItem;
	/**
	 * Only null versus non-null is checked: null means a reply, so the title editor is hidden.
	 */
	private String isMainPost;

	private Toolbar toolbar;

	/**
	 * Starts at -1 so the first selectTab(0) from onCreate is never skipped as "already selected"
	 * and always paints the underlines.
	 */
	private int selectedTab = -1;

	private int emojiSize;
	private StickerGridAdapter emojiAdapter;

	private String host;

	private InputMethodManager inputMethodManager;
	private ObjectMapper mapper = JsonUtils.getMapper();

	private ItemTouchHelper itemTouchHelper;

	private ResourceHelper resUtils = new ResourceHelper();

	/**
	 * Holds ImageUpLoadItemBean entries: uploaded pictures first, then the camera and note
	 * placeholders as the last two entries.
	 */
	private List items = new ArrayList();

	public EditTopicActivity() {
		super("jskc_upload_post", false, true);
	}

	/**
	 * On the first call, builds the adapter, the grid layout, the drag helper and the long-press
	 * listener; later calls only notify the adapter. Both paths then persist the current small-URL
	 * order as the picture draft and refresh the badge, so every change to items should end with a
	 * call here.
	 */
	private void setupPhotoList() {
		if (picAdapter == null) {
			picAdapter = new ImageUploadAdapter(this, R.layout.item_image_upload, items);

			ImageUploadAdapter.ItemActionListener listener = new ImageUploadAdapter.ItemActionListener() {
				@Override
				public void onImageClick(View view, int position, ArrayList imageUrls) {
					updateThumbBounds(gridLayoutManager.findFirstVisibleItemPosition(), gridLayoutManager, imageUrls);
					showImagePreview(position, imageUrls);
				}

				@Override
				public void onNoteClick(View view, int position) {
					if (!isLoggedIn()) {
						openActivity(LoginActivity.class, false);
					} else {
						// Tapping the note placeholder starts the photo flow only for a logged-in
						// user; otherwise the login screen opens.
						compressSettings.takePhoto(getTakePhoto());
					}
				}
			};

			MyItemTouchCallback.OnDragListener dragListener = new MyItemTouchCallback.OnDragListener() {
				@Override
				public void onFinishDrag() {
					//重新排序所有
					ACache.get(EditTopicActivity.this).put("items", (ArrayList) items);
					if (picAdapter != null) {
						setupPhotoList();
					}
				}
			};

			picAdapter.setOnItemClickListener(listener);
			picRecyclerView.setHasFixedSize(false);
			picRecyclerView.setAdapter(picAdapter);
			gridLayoutManager = new GridLayoutManager(this, 5);
			picRecyclerView.setLayoutManager(gridLayoutManager);

			//ItemTouchHelper:Item拖拽
			itemTouchHelper = new ItemTouchHelper(new MyItemTouchCallback(picAdapter).setOnDragListener(dragListener));
			itemTouchHelper.attachToRecyclerView(picRecyclerView);

			//触摸事件
			picRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(picRecyclerView) {
				@Override
				public void onItemClick(RecyclerView.ViewHolder vh) {

				}

				@Override
				public void onLongClick(RecyclerView.ViewHolder vh) {
					//判断被拖拽的是否是最后两个，如果不是则执行拖拽
					if (vh.getAdapterPosition() != (items.size() - 1) && vh.getAdapterPosition() != (items.size() - 2)) {
						itemTouchHelper.startDrag(vh);
						//给出拖起来的效果
						VibratorUtil.Vibrate(EditTopicActivity.this, 70L);
					}
				}
			});


		} else {
			picAdapter.notifyDataSetChanged();
		}


		// Saved on every call, so the stored draft always follows the grid's current order.
		List sorted = picAdapter.getSmallPicUrls();
		DBStoreUtils.INSTANCE.saveForumInputPicUrl(getApplicationContext(), CollectionUtils.joinList(sorted));

		updatePicBadge();
	}


	/**
	 * Asks before leaving with unsaved input. Confirming clears the stored draft and finishes with
	 * RESULT_CANCELED; cancelling or dismissing the dialog keeps the user on the screen.
	 */
	private void showExitDialog() {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBStoreUtils.INSTANCE.clearInputDraft(getApplicationContext());
				Intent data = new Intent();

				setResult(Activity.RESULT_CANCELED, data);
				// Calls the base implementation directly; calling this class's onBackPressed would
				// show the dialog again.
				EditTopicActivity.super.onBackPressed();
			}
		};

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		DialogUtils.showConfirmDialog(this, null,
			getString(R.string.forum_exit_confirm), null,
			null, okListener, cancelListener, onCancel);
	}

	/**
	 * Simulates one delete-key press on whichever editor has focus. If focus is anywhere else,
	 * nothing is deleted.
	 */
	private void sendBackspace() {

		View focused = null;
		if (getCurrentFocus() == titleEdit) {
			focused = titleEdit;
		} else if (getCurrentFocus() == contentEdit) {
			focused = contentEdit;
		}

		if (focused != null) {
			focused.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		}

	}

	/**
	 * Resets items to just the placeholders, camera first and note last. Callers insert pictures
	 * at size() - 2, in front of both.
	 */
	private void addDefaultPics() {
		items.clear();

		ImageUpLoadItemBean cameraItem = new ImageUpLoadItemBean();
		cameraItem.setData_type("camera");
		cameraItem.setData(R.drawable.holder_photo);
		items.add(cameraItem);

		ImageUpLoadItemBean noteItem = new ImageUpLoadItemBean();
		noteItem.setData_type("note");
		noteItem.setData(R.drawable.pic_def);
		items.add(noteItem);

	}

	/**
	 * 提交编辑的主题和帖子
	 */
	private Topic_PostEditLayout submitEdit(OkHttpRequester client,
											final String title,
											final String content,
											final List pic_list) {
		// Builds the edit request, serializes it, posts it and parses the reply. This runs on the
		// background thread. A serialization failure, a network exception, a blank reply or a
		// parse failure each returns null, which SubmitTask reports as a generic upload error.
		String url = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/TOPIC";
		String lang;
		// The same language code goes into the form and is passed to postForm.
		if (!MyApplication.isTraditionalChinese) {
			lang = "zh-CN";
		} else {
			lang = "zh-TW";
		}
		String fcm_token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
		String dev_id = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

		// Anonymous defaults. sendEdit only starts the task for a logged-in user, so these are
		// normally replaced below.
		String user_id = "0";
		String user_password = "";

		if (isLoggedIn()) {
			user_id = userProfile.userProfileItem.id;
			user_password = userProfile.password;
		}


		TopicReqForm form = new TopicReqForm();
		form.lang = lang;
		form.country_code = "TW";
		form.install_id = "0";
		form.user_id = user_id;
		form.os = "android";
		form.version = "JSKC";
		form.app_name = "forum";
		form.subversion = "";
		form.version_code = MyApplication.versionCode + "";
		form.app_version = MyApplication.versionName + "";
		form.version_secret = "";
		form.token = fcm_token;
		form.dev_id = dev_id;
		form.last_connect_date = "";
		form.choose_loc = "TW";
		form.action = "jskc_post_edit";
		form.password = user_password;
		form.title = title;
		form.content = content;
		form.pic_list = pic_list;
		// post_id and floor come from the post parsed from the "post" extra in onCreate, and they
		// identify which post the server edits.
		form.post_id = postItem.post_id;
		form.floor = postItem.floor;

		String json_form = null;
		try {
			json_form = mapper.writeValueAsString(form);
		} catch (Exception e) {
			Logger.logException("editPost json_form error", e);
		}
		if (json_form == null) return null;

		String response = null;
		try {
			response = client.postForm(url, lang, json_form);
		} catch (Exception e) {
			Logger.logException("editPost syncForumPost error", e);
		}
		// A null response (after an exception) and a whitespace-only response are both treated as
		// failure.
		if (StringUtils.isBlank(response)) return null;
		Topic_PostEditLayout layout = null;

		try {
			layout = mapper.readValue(response, Topic_PostEditLayout.class);
		} catch (Exception e) {
			Logger.logException("editPost Topic_PostEditLayout error", e);
		}
		if (layout == null) return null;
		return layout;
	}

	/**
	 * More than two entries means at least one real picture beside the placeholders. For example,
	 * [pic, camera, note] has size 3, so this returns true.
	 */
	private boolean hasUploadedPics() {
		if (CollectionUtils.isListEmpty(items)) return false;
		return items.size() > 2;
	}

	/**
	 * Hides the keyboard, then handles the tab. Tab 5 deletes one character and leaves the panel
	 * and selection unchanged. Re-selecting the current tab does nothing more. Any other tab
	 * repaints the underlines of tabs 0 to 4 and switches the panel: tabs 0 to 3 show the sticker
	 * grid with an adapter type equal to the tab index, and tab 4 shows the picture panel.
	 */
	private void selectTab(int which) {
		// Done first so the badge is current even when the method returns early below.
		updatePicBadge();
		//隐藏输入法
		View focusEdit = null;
		if (getCurrentFocus() != null) {
			// Compared by view id rather than by reference.
			if (getCurrentFocus().getId() == titleEdit.getId()) {
				focusEdit = titleEdit;
			} else if (getCurrentFocus().getId() == contentEdit.getId()) {
				focusEdit = contentEdit;
			}
		}

		if (focusEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(focusEdit.getWindowToken(), 0);
		}

		// With tabCount 6 this is tab 5, the backspace tab.
		if (which == (tabCount - 1)) {
			sendBackspace();
			return;
		}

		//无需更新
		if (which == this.selectedTab) {
			return;
		} else {
			// Stops before the last tab because the backspace tab is never marked as selected.
			for (int i = 0; i < tabCount - 1; i++) {
				if (which == i) {
					// The selected tab gets both underline strips in white; the other tabs get the
					// line colour on top and black below.
					tabUnderUp[i].setBackgroundColor(getResources().getColor(R.color.text_bg_white));
					tabUnderBottom[i].setBackgroundColor(getResources().getColor(R.color.text_bg_white));
				} else {
					tabUnderUp[i].setBackgroundColor(getResources().getColor(R.color.com_line));
					tabUnderBottom[i].setBackgroundColor(getResources().getColor(R.color.com_black));
				}
			}

			this.selectedTab = which;
		}


		if (which == 0) {
			customPanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);

			emojiAdapter.setType(0);
			emojiAdapter.notifyDataSetChanged();
		} else if (which == 1) {
			customPanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);

			emojiAdapter.setType(1);
			emojiAdapter.notifyDataSetChanged();

		} else if (which == 2) {
			customPanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);

			emojiAdapter.setType(2);
			emojiAdapter.notifyDataSetChanged();

		} else if (which == 3) {
			customPanel.setVisibility(View.GONE);
			emojiGrid.setVisibility(View.VISIBLE);

			emojiAdapter.setType(3);
			emojiAdapter.notifyDataSetChanged();

		} else if (which == 4) {
			customPanel.setVisibility(View.VISIBLE);
			emojiGrid.setVisibility(View.GONE);
		}
	}


	/**
	 * Index 4 is the picture tab, so its badge shows whenever at least one picture is in the grid.
	 */
	private void updatePicBadge() {
		if (hasUploadedPics()) {
			tabBadges[4].setVisibility(View.VISIBLE);
		} else {
			tabBadges[4].setVisibility(View.GONE);
		}
	}


	/**
	 * Receives an upload result. A null result shows the generic failure message, and a status
	 * other than "0" shows the server's message. On success the new picture goes in front of the
	 * two placeholders: [a, camera, note] has size 3, so it is inserted at index 1, giving [a,
	 * new, camera, note]. setupPhotoList then refreshes the grid, the draft and the badge.
	 */
	@Override
	public void onUploadFinished(Upload_UploadLayout layout) {
		if (layout == null) {
			DialogUtils.showMessageDialog(this, "", getString(R.string.validation_upload), null, null);
			return;
		}

		if (!"0".equals(layout.status_code)) {
			DialogUtils.showMessageDialog(this, "", layout.status_msg, null, null);
			return;
		}

		if ("0".equals(layout.status_code)) {
			String small_url = layout.pic_small;
			String big_url = layout.pic_big;
			ImageUpLoadItemBean item = new ImageUpLoadItemBean();
			item.setData_type("image");
			item.setPic_big(big_url);
			item.setPic_small(small_url);
			//往倒数第二个前添加
			items.add(items.size() - 2, item);

			setupPhotoList();

		}
	}

	@Override
	public void bindDraggableViews() {
		setupPhotoList();
	}

	@Override
	public void onBackPressed() {
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();
		if (!StringUtils.isNotBlank(title)
			&& !StringUtils.isNotBlank(content)
			&& !hasUploadedPics()) {
			Intent data = new Intent();
			setResult(Activity.RESULT_CANCELED, data);
			super.onBackPressed();
			return;
		}

		showExitDialog();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_submit_forum);
		host = ServerConfig.getHost(getApplicationContext());

		initAdView();

		// Registers the image loader for the zoom preview before any picture preview can open.
		ZoomMediaLoader.getInstance().init(new TopicDetailPopImageLoader());

		String topic = getIntent().getStringExtra("topic");
		String post = getIntent().getStringExtra("post");
		isMainPost = getIntent().getStringExtra("isMain");

		if (StringUtils.isNotBlank(topic)) {
			try {
				topicItem = mapper.readValue(topic, TopicItem.class);
			} catch (Exception e) {

			}
		}

		if (StringUtils.isNotBlank(post)) {
			try {
				postItem = mapper.readValue(post, PostItem.class);
			} catch (Exception e) {

			}
		}

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				EditTopicActivity.this.onBackPressed();
			}
		});

		// Pixel size used for both sides of each inserted sticker image.
		emojiSize = (int) getResources().getDimension(R.dimen.text_size_15);

		avatarImage = (ImageView) findViewById(R.id.avatar_image);
		sendButton = (ImageView) findViewById(R.id.photo_button);

		panelLayout = (LinearLayout) findViewById(R.id.panel_layout);
		emojiGrid = (GridView) panelLayout.findViewById(R.id.emoji_grid);
		customPanel = (LinearLayout) panelLayout.findViewById(R.id.custom_panel);
		picRecyclerView = (RecyclerView) panelLayout.findViewById(R.id.recyclerView);
		tabLayout = (LinearLayout) panelLayout.findViewById(R.id.tab_layout);

		tabFrames = new FrameLayout[tabCount];
		tabUnderUp = new LinearLayout[tabCount];
		tabUnderBottom = new LinearLayout[tabCount];
		tabBadges = new ImageView[tabCount];

		// Views are looked up by name, with index i mapping to suffix i + 1 (tab 0 is
		// "frameTab1"). The tag i set here is read back as the tab number on click.
		for (int i = 0; i < tabCount; i++) {
			int frameTab = resUtils.getIdByName(getApplicationContext(), "frameTab" + (i + 1));
			int underTabUp = resUtils.getIdByName(getApplicationContext(), "tab_under_up_" + (i + 1));
			int underTabBottom = resUtils.getIdByName(getApplicationContext(), "tab_under_bottom_" + (i + 1));
			int badge = resUtils.getIdByName(getApplicationContext(), "tab_badge_" + (i + 1));
			tabFrames[i] = (FrameLayout) tabLayout.findViewById(frameTab);
			tabUnderUp[i] = (LinearLayout) tabLayout.findViewById(underTabUp);
			tabUnderBottom[i] = (LinearLayout) tabLayout.findViewById(underTabBottom);
			tabBadges[i] = (ImageView) tabLayout.findViewById(badge);
			tabFrames[i].setTag(i);
			tabFrames[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int which = (int) v.getTag();

					selectTab(which);
				}
			});

		}

		titleEdit = (EditText) findViewById(R.id.title_edit);
		contentEdit = (MyEditText) findViewById(R.id.content_edit);
		hintView = (TextView) findViewById(R.id.hint_view);

		emojiAdapter = new StickerGridAdapter(this, 0);
		emojiGrid.setAdapter(emojiAdapter);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The cell's tag text is the sticker code. The image span covers the whole code,
				// so the editor shows the picture while toString(), used when submitting, still
				// yields the code.
				SpannableString spString = new SpannableString(v.getTag().toString());
				Drawable d = getResources().getDrawable((int) emojiAdapter.getItemId(position));
				d.setBounds(0, 0, emojiSize, emojiSize);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				spString.setSpan(span, 0, v.getTag().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Without focus, the caret is moved to the end so the sticker is appended rather
				// than inserted at a stale position.
				if (!contentEdit.isFocused()) {
					contentEdit.requestFocus();
					//光标位置
					contentEdit.setSelection(contentEdit.getText().length());
				}
				contentEdit.getText().insert(contentEdit.getSelectionStart(), spString);
			}

		});

		/***************事件监听*******************/
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendEdit();
			}
		});

		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoggedIn()) {
					openActivity(LoginActivity.class, false);
				} else {
					startActivityIfLoggedIn(MyInfoActivity.class, false);
				}
			}
		});

		//帖子内容
		loadPostData();
		selectTab(0);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloaded on every resume, so returning from the login or profile screen shows the
		// current avatar.
		loadAvatar(host, avatarImage);


	}


	/**
	 * Fills the editors from postItem and rebuilds the picture list from its small URLs. A null
	 * postItem gives empty editors and only the placeholders.
	 */
	public void loadPostData() {
		if (isMainPost == null) {
			//这是一个回复帖子
			titleEdit.setVisibility(View.GONE);
			titleEdit.getText().clear();
		} else {
			//这是主题的主帖
			titleEdit.setVisibility(View.VISIBLE);
			titleEdit.getText().clear();
			if (postItem != null && StringUtils.isNotBlank(postItem.title)) {
				titleEdit.getText().append(postItem.title);
			}
		}


		//内容
		if (postItem == null || StringUtils.isBlank(postItem.content)) {
			contentEdit.getText().clear();
		} else {
			// Converts sticker codes in the stored text to image spans. The caret is then placed
			// using the length of the raw content.
			SpannableStringBuilder sb = EmojiUtils.buildEmojiSpannable(getApplicationContext(), postItem.content);
			contentEdit.setText(sb);
			contentEdit.setSelection(postItem.content.length());
		}


		//图片
		List<String> pic_url_small = postItem == null ? null : postItem.pic_url_small;
		if (pic_url_small == null) {
			pic_url_small = new ArrayList<String>();
		}

		//清空原来数据
		addDefaultPics();
		for (int i = 0; i < pic_url_small.size(); i++) {
			ImageUpLoadItemBean item = new ImageUpLoadItemBean();
			item.setData_type("image");
			String path = pic_url_small.get(i);
			// The large URL is the small one with every "thumb_" removed, so "x/thumb_a.jpg"
			// becomes "x/a.jpg".
			item.setPic_big(path.replaceAll("thumb_", ""));
			item.setPic_small(path);
			// Inserting each picture at size() - 2 keeps the server order: the first URL ends at
			// index 0, the second at index 1, with the placeholders always last.
			items.add(items.size() - 2, item);
		}

		setupPhotoList();

	}


	/**
	 * Hides the keyboard first. A logged-out user is sent to login and nothing is submitted.
	 */
	public void sendEdit() {
		inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

		if (!isLoggedIn()) {
			openActivity(LoginActivity.class, false);
		} else {
			new SubmitTask().execute();
		}


	}


	/**
	 * Submits the edit. onPreExecute runs on the UI thread and copies the title, the content and
	 * the grid-ordered small URLs, so the background step never touches views.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {

		private OkHttpRequester syncClient;
		private ProgressDialog progressDialog;

		private String title;
		private String content;
		private List picList;

		private Topic_PostEditLayout layout;


		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(EditTopicActivity.this, getString(R.string.validation_params), true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The client is created only inside doInBackground, so cancelling before then
					// has nothing to stop.
					if (syncClient != null) {
						syncClient.cancel();
					}
				}
			});


			title = titleEdit.getText().toString();
			content = contentEdit.getText().toString();


			picList = picAdapter.getSmallPicUrls();


			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.printDebug("doInBackground", "start connect url");

			syncClient = new OkHttpRequester();

			layout = submitEdit(syncClient, title, content, picList);

			// The Boolean only mirrors whether a reply was parsed; onPostExecute checks the layout
			// field itself.
			return (layout != null);
		}


		@Override
		protected void onPostExecute(Boolean result) {

			if (layout != null) {
				if ("0".equals(layout.status_code)) {
					DBStoreUtils.INSTANCE.clearInputDraft(getApplicationContext());

					TopicItem topicItem = layout.topic_item;
					PostItem postItem = layout.post_item;

					String topic = null;
					String post = null;

					// If serialization fails, the matching extra is left null.
					try {
						topic = mapper.writeValueAsString(topicItem);
					} catch (Exception e) {

					}

					try {
						post = mapper.writeValueAsString(postItem);
					} catch (Exception e) {

					}


					Intent data = new Intent();
					data.putExtra("topic", topic);
					data.putExtra("post", post);

					setResult(Activity.RESULT_OK, data);

					// Bypasses this class's override so no exit dialog is shown after a successful
					// save.
					EditTopicActivity.super.onBackPressed();
				} else {
					showAlert(null, layout.status_msg);
				}
			} else {
				showAlert(null, getString(R.string.validation_upload));
			}


			// The progress dialog is dismissed on every path, after any alert has been shown.
			if (progressDialog != null) progressDialog.dismiss();

			super.onPostExecute(result);
		}
	}


}
