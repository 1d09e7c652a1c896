/*
 * Builds one server request per app feature and reports each result to an Android Handler. Every
 * public request method fills a String-keyed map of form fields, mostly Strings plus File objects
 * for photo and avatar uploads. It then calls send with an endpoint, a transport type and a
 * response code. send runs Client.run on a new background thread and posts a Message whose what is
 * that code. The Message's Bundle carries either the response text with REQUEST_OK or the
 * ConnectDefeatedException with REQUEST_ERROR. The Handler given to the constructor is the only
 * instance state, and the two static helpers turn such a field map into a query string or a UTF-8
 * multipart body.
 */
package com.velrilia.connect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velrilia.config.Config;
import com.velrilia.exception.ConnectDefeatedException;
import com.velrilia.util.LogUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Request methods return at once. The network call and the reply happen later on a background
 * thread, so callers learn results only through the Handler and never from a return value.
 */
public class RequestManager {
	
	/**
	 * Target for every result posted by send. It is assigned only in the constructor; when it is
	 * null, requests still run but their results are dropped.
	 */
	private Handler mHandler;
	
	//返回请求结果
	public static final int REQUEST_OK = 0;
	/**
	 * Stored under the "request" key of every result Bundle. REQUEST_OK (0) means a "response"
	 * string is present; REQUEST_ERROR (-1) means an "error" entry holds the
	 * ConnectDefeatedException instead.
	 */
	public static final int REQUEST_ERROR = -1;
	
	//响应返回
	public static final int MSG_WHAT_RESPONSE_REGISTER = 10000;
	/**
	 * send copies the code passed by each request method into Message.what, so a Handler switches
	 * on these values to know which call finished. /login/do is reached by four methods, login,
	 * registerWeiXin, registerQQ and logMtk, which all use this one code.
	 */
	public static final int MSG_WHAT_RESPONSE_LOGIN = 10001;
	public static final int MSG_WHAT_RESPONSE_CHOOSE = 10002;
	public static final int MSG_WHAT_RESPONSE_SETUP = 10003;
	public static final int MSG_WHAT_RESPONSE_HOME = 10004;
	public static final int MSG_WHAT_RESPONSE_COMMENT_LISTS = 10005;
	public static final int MSG_WHAT_RESPONSE_COMMENT_POST = 10006;
	public static final int MSG_WHAT_RESPONSE_COURSE_VIEW = 10007;
	public static final int MSG_WHAT_RESPONSE_COURSE_PLAY = 10008;
	public static final int MSG_WHAT_RESPONSE_COURSE_PLAYING = 10009;
	public static final int MSG_WHAT_RESPONSE_COURSE_TARGET = 10010;
	public static final int MSG_WHAT_RESPONSE_COURSE_CONCLUDE = 10011;
	public static final int MSG_WHAT_RESPONSE_COMMENT_DESCENTS = 10012;
	public static final int MSG_WHAT_RESPONSE_INTENT_BEFORE = 10013;
	public static final int MSG_WHAT_RESPONSE_INTENT_AFTER = 10014;
	public static final int MSG_WHAT_RESPONSE_INTENT_REPORT = 10015;
	public static final int MSG_WHAT_RESPONSE_INTENT_BEFORE_STORE = 10016;
	public static final int MSG_WHAT_RESPONSE_INTENT_AFTER_STORE = 10017;
	public static final int MSG_WHAT_RESPONSE_COACH_VIEW = 10018;
	public static final int MSG_WHAT_RESPONSE_INTENT_VIEW = 10019;
	public static final int MSG_WHAT_RESPONSE_USER_SET = 10020;
	public static final int MSG_WHAT_RESPONSE_COURSE_SHARE = 10021;
	public static final int MSG_WHAT_RESPONSE_COURSE_PLAY_TARGET = 10022;
	public static final int MSG_WHAT_RESPONSE_REGISTER_ANON = 10023;
	public static final int MSG_WHAT_RESPONSE_USER_SETFOR_CALORIE = 10024;
	public static final int MSG_WHAT_RESPONSE_CONFIGS = 10025;
	
	public static final int MSG_WHAT_RESPONSE_FEED_LISTS = 10026;
	public static final int MSG_WHAT_RESPONSE_FEED_VIEW = 10027;
	public static final int MSG_WHAT_RESPONSE_FEED_SENDCOACH = 10028;
    public static final int MSG_WHAT_RESPONSE_FEED_EFFLUENT = 10029;
    public static final int MSG_WHAT_RESPONSE_FEED_REPLY = 10030;
    
    public static final int MSG_WHAT_RESPONSE_GYM = 10031;
    public static final int MSG_WHAT_RESPONSE_GYM_DETAIL = 10032;
    public static final int MSG_WHAT_RESPONSE_GYM_MAKE = 10033;
    public static final int MSG_WHAT_RESPONSE_COURSE_LISTS = 10034;
    public static final int MSG_WHAT_RESPONSE_LIKE = 10035;
    public static final int MSG_WHAT_RESPONSE_ORDER_ACTIVATE = 10036;
    public static final int MSG_WHAT_RESPONSE_GYM_CITIES = 10037;
    /**
     * From here the codes drop the RESPONSE infix but are used the same way, as Message.what
     * values chosen by the request methods.
     */
    public static final int MSG_WHAT_NEW_USER_HOME = 10038;
    public static final int MSG_WHAT_INTENT_INFO = 10039;
    public static final int MSG_WHAT_SELECT = 10040;
    public static final int MSG_WHAT_INTENT_CHOOSE = 10041;
    public static final int MSG_WHAT_INTENT_SCHEDULE = 10042;
    public static final int MSG_WHAT_MY_TIME_LINE = 10043;
	public static final int MSG_WHAT_DELETE_TIME_LINE = 10044;
	public static final int MSG_WHAT_ZAN_TIME_LINE = 10045;
	public static final int MSG_WHAT_ZAN_TIME_LINE_UPLOAD = 10046;
	public static final int MSG_WHAT_USER_TIME_LINE = 10047;
	public static final int MSG_WHAT_GET_PAY_DATA = 10048;
	public static final int MSG_WHAT_PAY_STATUS = 10049;
	public static final int MSG_WHAT_CARD_INFO = 10050;
	public static final int MSG_WHAT_PUBLIS_TIME_LINE = 10043;
	public static final int MSG_WHAT_COMMITFROM = 10051;
	public static final int MSG_WHAT_GET_BUILDFROM = 10052;
	public static final int MSG_WHAT_BUILDITEM_IFON = 10053;
	public static final int MSG_WHAT_BUILDITEM_DEL = 10054;
	public static final int MSG_WHAT_BUILDITEM_EDIT = 10055;
	public static final int MSG_WHAT_GET_CODE = 10056;
	public static final int MSG_WHAT_BINDING_PHONE = 10057;
	public static final int MSG_WHAT_YIYUAN = 10058;
	public static final int MSG_WHAT_YIYUAN_DATA = 10059;
	public static final int MSG_WHAT_BANNER = 10060;
	public static final int MSG_WHAT_PRICE = 10061;
	public static final int MSG_WHAT_USER_EDIT = 10062;
	public static final int MSG_WHAT_TUIJIAN = 10063;
	public static final int MSG_WHAT_WALLET = 10064;
	public static final int MSG_WHAT_SCANNING_LOG = 10065;
	public static final int MSG_WHAT_LIVE_INDEX = 10066;
	public static final int MSG_WHAT_LIVE_MEMBER = 10067;
	public static final int MSG_WHAT_LIVE_CALENDAR = 10068;
	public static final int MSG_WHAT_USER_SEND = 10069;
	public static final int MSG_WHAT_FLOOW_USER = 10070;
	public static final int MSG_WHAT_USER_INFO = 10071;
	public static final int MSG_WHAT_USER_LIVE_TOKEN = 10072;
	public static final int MSG_WHAT_USER_LIVE_ID = 10073;
	public static final int MSG_WHAT_LIVE_USER_INFO = 10074;
	public static final int MSG_WHAT_MY_FLOOW = 10075;
	public static final int MSG_WHAT_COMMIT_LOAD = 10076;
	public static final int MSG_WHAT_M3U8 = 10077;
	public static final int MSG_WHAT_JOIN = 10078;
	public static final int MSG_WHAT_TIMELINE_FIFO = 10079;
	public static final int MSG_WHAT_LIKES = 10080;
	public static final int MSG_WHAT_HOT_TIMELINE = 10081;
	public static final int MSG_WHAT_WEILOG = 10082;
	public static final int MSG_WHAT_LEETER_LIST = 10083;
	public static final int MSG_WHAT_SEND_LETTER = 10084;
	public static final int MSG_WHAT_GET_LETTER_INFO = 10085;
	public static final int MSG_WHAT_LETTER_REFRESH = 10086;
	public static final int MSG_WHAT_ADD_BLACK = 10087;
	public static final int MSG_WHAT_BLACK_LIST = 10088;
	public static final int MSG_WHAT_REMOVE_BLACK_LIST = 10089;
	public static final int MSG_WHAT_USER_ME = 10090;
	public static final int MSG_WHAT_MODIFY_PWD = 10091;
	public static final int MSG_WHAT_FILM_UPLOAD = 10092;
	public static final int MSG_WHAT_FILM_STATUS = 10093;
	public static final int MSG_WHAT_VIDEO_URL = 10094;
	
	//上传		
	public static final String KEY_AVATAR = "avatar";
	/**
	 * Also the prefix for the numbered fields photo_1, photo_2, ... built by publishComment. When
	 * the value under photo is a File, createPostParams sends it as a file part rather than as
	 * text.
	 */
	public static final String KEY_PHOTO = "photo";
	/**
	 * Field naming the record being changed by updateBuildFrom; getBuildFromInfo and delBuildFrom
	 * write the same literal "recordId" directly.
	 */
	public static final String KEY_RECORD_ID = "recordId";
	
	
	/**
	 * Results are delivered on the Looper thread the given Handler is bound to. Passing null fires
	 * requests without receiving any result.
	 */
	public RequestManager(Handler handle) {
		mHandler = handle;
	}
	
	
	/**
	 * Form field names shared by the request builders below. Several methods also write field
	 * names as inline literals, such as "page", "userId" and "stageId", that equal these
	 * constants.
	 */
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PWD = "pwd";
	private static final String KEY_NAME = "name";
	private static final String KEY_YEAR = "year";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_ANONID = "anonId";
	private static final String KEY_TITLE = "title";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_ANONUNIQ = "anonUniq";
	private static final String KEY_TYPE = "type";
	private static final String KEY_IS_HARD = "isHard";
	private static final String KEY_TARGETS = "targets";
	private static final String KEY_GODFATHER_ID = "godFatherId";
	private static final String KEY_PARENT_ID = "parentId";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_BIRTHTYPE = "birthType";
	private static final String KEY_BIRTHID = "birthId";
	private static final String KEY_PAGE = "page";
	private static final String KEY_ID = "id";
	private static final String KEY_REPLAY_ID = "replayId";
	private static final String KEY_X = "x";
	private static final String STATGEID = "stageId";
	private static final String KEY_PLAYED = "played";
	private static final String KEY_PLAY_ID = "playId";
	private static final String KEY_USERID = "userId";
	/**
	 * Holds the same string as KEY_ID, and the methods use the two constants interchangeably for
	 * the "id" field.
	 */
	private static final String ID = "id";
	
	//获取视频url
	public void getUrl(String codes){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, codes);
		// Every request in this class passes 2 as the transport type, which send forwards
		// unchanged to Client.run.
		send(Config.URL_DOMAIN_API + "/course/download", 2, datas, MSG_WHAT_VIDEO_URL, false);
	}
	
	/**
	 * Unlike the other methods, the full URI comes from the caller rather than from
	 * Config.URL_DOMAIN_API. No field map is built, so send receives null datas.
	 */
	public void configs(String uri) {
		send(uri, 2, null, MSG_WHAT_RESPONSE_CONFIGS, false);
	}
	
	//注册
	public void register(String email, String pwd, String name, String year, String gender, String anonId, String openKey) {
		
		// openAuth is always put, so a null openKey is stored as a null value, which
		// createPostParams skips. anonId is added only when it is non-empty.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_EMAIL, email);
		datas.put(KEY_PWD, pwd);
		datas.put(KEY_NAME, name);
		datas.put(KEY_YEAR, year);
		datas.put(KEY_GENDER, gender);
		datas.put("openAuth", openKey);
		
		if (anonId != null && !anonId.isEmpty())
			datas.put(KEY_ANONID, anonId);
		
		// Registration passes false as the last flag to send, whereas every /login/do call passes
		// true. The flag goes to Client.run unchanged.
		send(Config.URL_DOMAIN_API + "/register/do", 2, datas, MSG_WHAT_RESPONSE_REGISTER, false);
	}
	
	/**
	 * 第三方登录
	 */
	public void registerWeiXin(String key){
		// Bracketed field names are sent literally, here openAuth[type]=weixin and
		// openAuth[code]=key, in the same shape as the targets[...] fields built elsewhere.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("openAuth[type]", "weixin");
		datas.put("openAuth[code]", key);
		// Same endpoint and response code as login, so the Handler receives a third-party login
		// result exactly as it receives a password login.
		send(Config.URL_DOMAIN_API + "/login/do", 2, datas, MSG_WHAT_RESPONSE_LOGIN, true);
	}
	
	public void registerQQ(String key){
		Map<String, Object> datas = new HashMap<String, Object>();
		// Differs from registerWeiXin only in the type value and in sending the key as
		// openAuth[access_token] instead of openAuth[code].
		datas.put("openAuth[type]", "qq");
		datas.put("openAuth[access_token]", key);
		send(Config.URL_DOMAIN_API + "/login/do", 2, datas, MSG_WHAT_RESPONSE_LOGIN, true);
	}
	
	public void logMtk(String mtk){
		// A login carrying the single mtk field, again through /login/do with
		// MSG_WHAT_RESPONSE_LOGIN and the true flag.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("mtk", mtk);
		send(Config.URL_DOMAIN_API + "/login/do", 2, datas, MSG_WHAT_RESPONSE_LOGIN, true);
	}
	
	
	
	//游客模式注册
	public void registerAnon(String anonId, String pwd, String anonUniq) {
		
		// anonId and pwd are always put, even if null. anonUniq is added only when anonId is
		// non-null and non-empty; for example, an anonId of "" leaves anonUniq out whatever its
		// value.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_ANONID, anonId);
		datas.put(KEY_PWD, pwd);
		
		if (anonId != null && !anonId.isEmpty())
			datas.put(KEY_ANONUNIQ, anonUniq);
		
		send(Config.URL_DOMAIN_API + "/register/doanon", 2, datas, MSG_WHAT_RESPONSE_REGISTER_ANON, false);
	}
	
	//登录
	public void login(String email, String pwd, String anonId, String gotoStr) {
		
		// Only pwd is put unconditionally. email, anonId and goto are each skipped when null or
		// empty, so login(null, "x", "a1", null) sends just pwd and anonId.
		Map<String, Object> datas = new HashMap<String, Object>();
		
		if (email != null && !email.isEmpty())
			datas.put(KEY_EMAIL, email);
		
		datas.put(KEY_PWD, pwd);
		
		if (anonId != null && !anonId.isEmpty())
			datas.put(KEY_ANONID, anonId);
		
		if (gotoStr != null && !gotoStr.isEmpty())
			datas.put("goto", gotoStr);
		
		send(Config.URL_DOMAIN_API + "/login/do", 2, datas, MSG_WHAT_RESPONSE_LOGIN, true);
	}
	
	//给用户定制课程
	public void choose() {
		// Sends null datas. intentLists posts to the same /intent/choose endpoint but reports
		// under MSG_WHAT_INTENT_CHOOSE, so replies to the two calls can be told apart by what.
		send(Config.URL_DOMAIN_API + "/intent/choose", 2, null, MSG_WHAT_RESPONSE_CHOOSE, false);
	}
	
	//首页获取数据
	public void home() {
		// home and newUserHome both call /user/home. This one sends no fields, while newUserHome
		// adds stageId and reports under MSG_WHAT_NEW_USER_HOME.
		send(Config.URL_DOMAIN_API + "/user/home", 2, null, MSG_WHAT_RESPONSE_HOME, false);
	}
	
	//获取评论列表
	public void commentLists(String birthTyp, String brithId, String pag) {
		
		// All three values are put as given, nulls included. The page is a String here, whereas
		// getJoin converts an int page with page+"".
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_BIRTHTYPE, birthTyp);
		datas.put(KEY_BIRTHID, brithId);
		datas.put(KEY_PAGE, pag);
		
		send(Config.URL_DOMAIN_API + "/comment/lists", 2, datas, MSG_WHAT_RESPONSE_COMMENT_LISTS, false);
		
	}
	
	//获取评论内容
	public void commentDescents(String godFatherId, String offse) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_GODFATHER_ID, godFatherId);
		
		// offset is omitted when null or empty, while godFatherId is always put.
		if(offse != null && !offse.isEmpty())
			datas.put(KEY_OFFSET, offse);
		
		send(Config.URL_DOMAIN_API + "/comment/descents", 2, datas, MSG_WHAT_RESPONSE_COMMENT_DESCENTS, false);
		
	}
	
	//发布评论
	public void commentPost(String birthTyp, String birthId, String parentId, String content) {
		
		// Same endpoint and response code as publishComment; the only difference is that no
		// photo_N fields are added.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_BIRTHTYPE, birthTyp);
		datas.put(KEY_BIRTHID, birthId);
		datas.put(KEY_CONTENT, content);
		if (parentId != null && !parentId.isEmpty())
			datas.put(KEY_PARENT_ID, parentId);
		
		send(Config.URL_DOMAIN_API + "/comment/post", 2, datas, MSG_WHAT_RESPONSE_COMMENT_POST, false);
	}
	
	/*
	 * 发布带图评论，图片参数为photo_1, photo_2, ...，整数从1递增
	 */
	public void publishComment(String birthTyp, String birthId, String parentId, String content,List<String> imgUri){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_BIRTHTYPE, birthTyp);
		datas.put(KEY_BIRTHID, birthId);
		datas.put(KEY_CONTENT, content);
		
		if (imgUri != null && imgUri.size() != 0) {
			
			// A null or empty list adds no photo fields. Numbering starts at 1, so a list of three
			// entries yields photo_1, photo_2 and photo_3, each holding the list's String and
			// therefore sent as a text field, not a file part.
			for (int i = 0; i < imgUri.size(); i++) {
				String key = KEY_PHOTO + "_" + (i + 1);
				datas.put(key, imgUri.get(i));
			}
			
		}
		
		// parentId is added only when it is non-null and non-empty.
		if (parentId != null && !parentId.isEmpty())
			datas.put(KEY_PARENT_ID, parentId);
		send(Config.URL_DOMAIN_API + "/comment/post", 2, datas, MSG_WHAT_RESPONSE_COMMENT_POST, false);
	}
	
	//选择课程
	public void setup(String id, String gender, String[]... targets) {

		Map<String, Object> datas = new HashMap<String, Object>();
		
		if (id != null && !id.isEmpty()) 
			datas.put(ID, id);
		
		
		if (gender != null && !gender.isEmpty())
			datas.put(KEY_GENDER, gender);
		
		// Each vararg entry must be a two-element array {key, value}, so {"weight", "60"} becomes
		// the field targets[weight]=60. An entry with fewer than two elements throws
		// ArrayIndexOutOfBoundsException, a null entry throws NullPointerException, and a repeated
		// key keeps only the last value. Calling with no arrays gives an empty array, not null, so
		// the loop does nothing.
		if (targets != null) {
			
			for (int i = 0; i < targets.length; i++) {
				String[] temp = targets[i];
				datas.put(KEY_TARGETS + "[" + temp[0] + "]", temp[1]);
			}
			
		}
		
		send(Config.URL_DOMAIN_API + "/intent/setup", 2, datas, MSG_WHAT_RESPONSE_SETUP, false);
		
	}
	//获取列表
	public void courseLists(String id){
		// The id argument is sent under the field name num, not id, and only when it is non-empty.
		Map<String, Object> datas = new HashMap<String, Object>();
		if (id != null && !id.isEmpty()) 
			datas.put("num", id);
		send(Config.URL_DOMAIN_API + "/course/lists", 2, datas, MSG_WHAT_RESPONSE_COURSE_LISTS, false);
	}
	
	
	public void intentLists(){
		send(Config.URL_DOMAIN_API + "/intent/choose", 2,null, MSG_WHAT_INTENT_CHOOSE, false);
	}
	
	//查看视频详情
	public void courseView(String id, String birthType, String stageId) {
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, id);
		datas.put(KEY_BIRTHTYPE, birthType);
		datas.put(STATGEID, stageId);
		send(Config.URL_DOMAIN_API + "/course/view", 2, datas, MSG_WHAT_RESPONSE_COURSE_VIEW, false);
	}
	//查看视频详情
	public void scheduleView(String id, String stageId, String birthType) {
		// Builds the same request as courseView, but the parameters are declared in the order id,
		// stageId, birthType. Swapping the last two arguments between the two methods would send
		// the values under the wrong field names.
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, id);
		datas.put(KEY_BIRTHTYPE, birthType);
		datas.put(STATGEID, stageId);
		send(Config.URL_DOMAIN_API + "/course/view", 2, datas, MSG_WHAT_RESPONSE_COURSE_VIEW, false);
	}
	
	//课程播放（新增播放）、课程回放
	public void coursePlay(String id, String birthType, String birthId, String x, String type, String replayId) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, id);
		datas.put(KEY_BIRTHTYPE, birthType);
		datas.put(KEY_BIRTHID, birthId);
		datas.put(KEY_X, x);
		datas.put(KEY_TYPE, type);
		
		// replayId is sent only for types ending in "replay": type "replay" includes it, while
		// type "play" drops it. type must be non-null, since endsWith is called on it before
		// anything is sent.
		if (type.endsWith("replay"))
			datas.put(KEY_REPLAY_ID, replayId);
		
		send(Config.URL_DOMAIN_API + "/course/play", 2, datas, MSG_WHAT_RESPONSE_COURSE_PLAY, false);
	}
	
	//播放中提交的内容
	public void coursePlaying(String playId, String played, String type, int cpt) {
		
		//如果played的值不是数字或者不大于0  不提交数据
		try {
			// Integer.valueOf must parse the whole string. "15" passes, while "0", "-3", "1.5",
			// "", null and out-of-range text like "3000000000" all make the method return early,
			// so the Handler gets no message for that call.
			int _played = Integer.valueOf(played);
			if(_played <= 0){
				return;
			}
		} catch (Exception e) {
			return;
		}
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_PLAY_ID, playId);
		datas.put(KEY_PLAYED, played);
		// cpt is turned into text by concatenation, so 3 becomes "3". createPostParams sends only
		// String and File values.
		datas.put("cpt", cpt+"");
		datas.put(KEY_TYPE, type);
		send(Config.URL_DOMAIN_API + "/course/playing", 2, datas, MSG_WHAT_RESPONSE_COURSE_PLAYING, false);
	}
	
	//播放中提交的内容
		public void coursePlaying1(String playId, String played, String type) {
			
			//如果played的值不是数字或者不大于0  不提交数据
			try {
				int _played = Integer.valueOf(played);
				if(_played <= 0){
					return;
				}
			} catch (Exception e) {
				return;
			}
			
			// Same guard and fields as coursePlaying, without the cpt field.
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put(KEY_PLAY_ID, playId);
			datas.put(KEY_PLAYED, played);
			datas.put(KEY_TYPE, type);
			send(Config.URL_DOMAIN_API + "/course/playing", 2, datas, MSG_WHAT_RESPONSE_COURSE_PLAYING, false);
		}
	
	//播放后提交的内容
	public void playTarget(String playId, String[]... targets) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_PLAY_ID, playId);
		
		// Uses the same {key, value} pairing as setup, so the targets[key] fields and their
		// failure cases are identical; playId is always put.
		if (targets != null) {
			
			for (int i = 0; i < targets.length; i++) {
				String[] temp = targets[i];
				datas.put(KEY_TARGETS + "[" + temp[0] + "]", temp[1]);
			}
			
		}
		
		send(Config.URL_DOMAIN_API + "/course/play/target", 2, datas, MSG_WHAT_RESPONSE_COURSE_PLAY_TARGET, false);
		
	}
	
	//加体检视频课程材料数据
	public void intentBefore(String playId) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		// The argument named playId is sent as the id field.
		datas.put(KEY_ID, playId);
		send(Config.URL_DOMAIN_API + "/intent/before", 2, datas, MSG_WHAT_RESPONSE_INTENT_BEFORE, false);
	}
	
	//减体检视频课程材料数据
	public void intentAfter(String playId) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_ID, playId);
		
		send(Config.URL_DOMAIN_API + "/intent/after", 2, datas, MSG_WHAT_RESPONSE_INTENT_AFTER, false);
	}
	
	//加体检测量数据
	public void intentBeforeStore(String id, File upload, String[]... targets) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		
		datas.put(KEY_ID, id);
		
		// A File value makes this a file upload. createPostParams adds it as a file part under
		// photo, while the targets[...] strings go as text parts, and a null upload skips the
		// photo entirely.
		if (upload != null)
			datas.put(KEY_PHOTO, upload);
		
		if (targets != null) {
			
			for (int i = 0; i < targets.length; i++) {
				String[] temp = targets[i];
				datas.put(KEY_TARGETS + "[" + temp[0] + "]", temp[1]);
			}
			
		}
		
		send(Config.URL_DOMAIN_API + "/intent/before/store", 2, datas, MSG_WHAT_RESPONSE_INTENT_BEFORE_STORE, false);
	}
	
	//减体检测量数据
	public void intentAfterStore(String id, File upload, String[]... targets) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		
		datas.put(KEY_ID, id);
		
		if (upload != null)
			datas.put(KEY_PHOTO, upload);
		if (targets != null) {
			
			for (int i = 0; i < targets.length; i++) {
				String[] temp = targets[i];
				datas.put(KEY_TARGETS + "[" + temp[0] + "]", temp[1]);
			}
			
		}
		
		// Builds exactly the same fields as intentBeforeStore and differs only in endpoint and
		// response code.
		send(Config.URL_DOMAIN_API + "/intent/after/store", 2, datas, MSG_WHAT_RESPONSE_INTENT_AFTER_STORE, false);
	}
	
	//查看收缩报告
	public void intentReport(String id) {
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_ID, id);
		
		send(Config.URL_DOMAIN_API + "/intent/report", 2, datas, MSG_WHAT_RESPONSE_INTENT_REPORT, false);
	}
	
	//教练展示
	public void coachView(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_ID, id);
		send(Config.URL_DOMAIN_API + "/coach/view", 2, datas, MSG_WHAT_RESPONSE_COACH_VIEW, false);
	}
	
	//用户对比数据
	public void intentView(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_ID, id);
		send(Config.URL_DOMAIN_API + "/intent/view", 2, datas, MSG_WHAT_RESPONSE_INTENT_VIEW, false);
	}
	//新用户首页
	public void newUserHome(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		// Uses the literal "stageId", the same string as STATGEID.
		datas.put("stageId", id);
		send(Config.URL_DOMAIN_API + "/user/home", 2, datas, MSG_WHAT_NEW_USER_HOME, false);
	}
	//体验数据
	public void intentInfo(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, id);
		// The response code is MSG_WHAT_INTENT_INFO, but the request goes to /intent/album.
		send(Config.URL_DOMAIN_API + "/intent/album", 2, datas, MSG_WHAT_INTENT_INFO, false);
	}
	//日程数据
	public void intentSchedule(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, id);
		send(Config.URL_DOMAIN_API + "/intent/schedule", 2, datas, MSG_WHAT_INTENT_SCHEDULE, false);
	}
	//选课
	public void select(String codes){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID,codes);
		// Hits the same /intent/setup endpoint as setup, but with only the id field and its own
		// code, MSG_WHAT_SELECT.
		send(Config.URL_DOMAIN_API + "/intent/setup", 2, datas, MSG_WHAT_SELECT, false);
	}
	
	public void myTimeLine(String page){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_PAGE, page);
		// myTimeLine and the two-argument userTimeLine share /timeline/inbox. This one sends no
		// userId and reports under MSG_WHAT_MY_TIME_LINE.
		send(Config.URL_DOMAIN_API + "/timeline/inbox", 2, datas, MSG_WHAT_MY_TIME_LINE, false);
	}
	
	//热门timeline
	public void userTimeLine(String page){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_PAGE, page);
		// This one-argument overload calls /topic/hot and reports MSG_WHAT_HOT_TIMELINE, unlike
		// its two-argument namesake.
		send(Config.URL_DOMAIN_API + "/topic/hot", 2, datas, MSG_WHAT_HOT_TIMELINE, false);
	}
	
	//上传时间轴
	public void pubTimeLine(String str,List<String> img){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("text", str);
		
		// img must not be null, because size() is called without a check. Entries become photo_1,
		// photo_2, ... as in publishComment.
		for (int i = 0; i < img.size(); i++) {
			String key = "photo" + "_" + (i + 1);
			datas.put(key, img.get(i));
		}
		
		// Logs the whole field map, including the text and every photo value.
		LogUtil.d("maps", datas.toString());
		send(Config.URL_DOMAIN_API + "/timeline/post", 2, datas, MSG_WHAT_PUBLIS_TIME_LINE, false);
	}
	
	public void timeLineDel(String str){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, str);
		send(Config.URL_DOMAIN_API + "/timeline/delete", 2, datas, MSG_WHAT_DELETE_TIME_LINE, false);
	}
	
	public void timeLineZan(String str){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, str);
		send(Config.URL_DOMAIN_API + "/timeline/like", 2, datas, MSG_WHAT_ZAN_TIME_LINE, false);
	}
	public void upload(String arr){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("photoKey", "gym_comment_img");
		datas.put("gym_comment_img_str", arr);
		send(Config.URL_DOMAIN_API + "/photo/tmp/upload", 2, datas, MSG_WHAT_ZAN_TIME_LINE_UPLOAD, false);
	}
	
	//获取支付数据
	public void getPayData(String id,String conpond,String brief){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(ID, id);
		// Here brief is sent as walletCoin. getPrice sends its brief argument as useWallet and its
		// id as itemId, so the two methods do not take interchangeable field layouts.
		datas.put("coupon", conpond);
		datas.put("walletCoin", brief);
		// Logs the wallet value before the request is sent.
		LogUtil.d("finalPriceBrief", brief);
		send(Config.URL_DOMAIN_API + "/payment/order/alipaynative", 2, datas, MSG_WHAT_GET_PAY_DATA, false);
	}
	//获取支付价格
	public void getPrice(String id,String conpond,String brief){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("itemId", id);
		datas.put("coupon", conpond);
		datas.put("useWallet", brief);
		send(Config.URL_DOMAIN_API + "/payment/price/final/get", 2, datas, MSG_WHAT_PRICE, false);
	}
	
	//获取元体验数据
	public void payDataYiYuan(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("id", id);
		// Same /payment/order/alipaynative endpoint as getPayData, but only with id and under the
		// code MSG_WHAT_YIYUAN_DATA.
		send(Config.URL_DOMAIN_API + "/payment/order/alipaynative", 2, datas, MSG_WHAT_YIYUAN_DATA, false);
	}
	
	public void userTimeLine(String page,String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put(KEY_PAGE, page);
		// Adds userId to the /timeline/inbox request and reports under MSG_WHAT_USER_TIME_LINE,
		// separately from myTimeLine.
		datas.put("userId", id);
		send(Config.URL_DOMAIN_API + "/timeline/inbox", 2, datas, MSG_WHAT_USER_TIME_LINE, false);
	}
	
	//获取支付状态
	public void payOk(String orderId){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("orderId", orderId);
		send(Config.URL_DOMAIN_API + "/payment/order/status", 2, datas, MSG_WHAT_PAY_STATUS, false);
	}
	
	public void getWallte(String page){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("page", page);
		send(Config.URL_DOMAIN_API + "/wallet/records", 2, datas, MSG_WHAT_WALLET, false);
	}
	
	public void getCardInfo(){
		// An empty map, unlike the null passed by home and choose, makes createPostParams produce
		// a body with no parts instead of failing on entrySet.
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/payment/order/checkout", 2, datas, MSG_WHAT_CARD_INFO, false);
	}
	
	public void userEdit(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/user/edit", 2, datas, MSG_WHAT_USER_EDIT, false);
	}
	
	public void getuiJian(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/event/referral/view", 2, datas, MSG_WHAT_TUIJIAN, false);
	}
	//获取我的体测
	public void getBuildFrom(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/physical/lists", 2, datas, MSG_WHAT_GET_BUILDFROM, false);
	}
	
	public void getYiYuan(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/event/yuantiyan/view", 2, datas, MSG_WHAT_YIYUAN, false);
	}
	
	public void getBanner(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/event/slide", 2, datas, MSG_WHAT_BANNER, false);
	}
	
	//个人体检信息
	public void getBuildFromInfo(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		// Uses the literal "recordId", which equals KEY_RECORD_ID.
		datas.put("recordId", id);
		send(Config.URL_DOMAIN_API + "/physical/view", 2, datas, MSG_WHAT_BUILDITEM_IFON, false);
	}
	public void getScanningLog(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("uuid", id);
		// The id argument is sent under the field name uuid.
		send(Config.URL_DOMAIN_API + "/auth/uuid/set", 2, datas, MSG_WHAT_SCANNING_LOG, false);
	}
	//删除体检模版
	public void delBuildFrom(String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("recordId", id);
		send(Config.URL_DOMAIN_API + "/physical/delete", 2, datas, MSG_WHAT_BUILDITEM_DEL, false);
	}
 	
	//验证码
	public void getCode(String phone){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("phone", phone);
		send(Config.URL_DOMAIN_API + "/phone/captcha/make", 2, datas, MSG_WHAT_GET_CODE, false);
	}
	//绑定手机
	public void bindingPhone(String phone,String  code){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("phone", phone);
		// phone and captchaCode are both put unconditionally, nulls included.
		datas.put("captchaCode", code);
		send(Config.URL_DOMAIN_API + "/phone/store", 2, datas, MSG_WHAT_BINDING_PHONE, false);
	}
	
	/**
	 * 提交体检数据
	 * @param file：体检图片
	 * @param idKey:ID
	 * @param contentValue：值
	 */
	public void commitBuild(File file,ArrayList<String> idKey, ArrayList<String> contentValue){
		Map<String, Object> datas = new HashMap<String, Object>();
		
		if(file != null){
			datas.put(RequestManager.KEY_PHOTO, file);
		}
		
		
		// idKey and contentValue are parallel lists matched by index. idKey ["3","5"] with
		// contentValue ["72","180"] yields targets[3]=72 and targets[5]=180. contentValue must be
		// non-null and at least as long as idKey, or get throws; extra entries are ignored, and a
		// null idKey sends only the photo, if any.
		if(idKey != null){
			for(int i = 0; i < idKey.size(); i++){
				String key = "targets[" + idKey.get(i) + "]";
				datas.put(key, contentValue.get(i));
			}
		}
		// Logs every field, including a File's path when a photo is attached.
		LogUtil.d("msg", datas.toString());
		send(Config.URL_DOMAIN_API + "/physical/add", 2, datas, MSG_WHAT_COMMITFROM, false);
	}
	
	
	public void updateBuildFrom(File file,ArrayList<String> idKey, ArrayList<String> contentValue,String id){
		Map<String, Object> datas = new HashMap<String, Object>();
		
		if(file != null){
			datas.put(RequestManager.KEY_PHOTO, file);
		}
		
		// Same fields as commitBuild plus recordId, which is always put, even when id is null.
		datas.put(RequestManager.KEY_RECORD_ID,id);
		
		if(idKey != null){
			for(int i = 0; i < idKey.size(); i++){
				String key = "targets[" + idKey.get(i) + "]";
				datas.put(key, contentValue.get(i));
			}
		}
		LogUtil.d("msg", datas.toString());
		send(Config.URL_DOMAIN_API + "/physical/edit", 2, datas, MSG_WHAT_BUILDITEM_EDIT, false);
	}
	
	//直播首页
	public void getLiveIndex(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/live/index", 2, datas,MSG_WHAT_LIVE_INDEX, false);
	}
	
	//直播观众
	public void getLiveMember(String id,String num){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("liveEntryId", id);
		send(Config.URL_DOMAIN_API + "/live/audiences", 2, datas,MSG_WHAT_LIVE_MEMBER, false);
	}
	
	//直播日历
	public void getLiveCalendar(){
		Map<String, Object> datas = new HashMap<String, Object>();
		send(Config.URL_DOMAIN_API + "/live/calendar", 2, datas,MSG_WHAT_LIVE_CALENDAR, false);
	}
	//关注
	public void fllowUser(String id,String type){
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("userId", id);
		// Only the exact string "floow" follows; any other value, including "follow", unfollows,
		// and a null type throws. Both branches report MSG_WHAT_FLOOW_USER, so what alone does not
		// show which action ran.
		if(type.equals("floow")){
			send(Config.URL_DOMAIN_API + "/timeline/follow", 2, datas,MSG_WHAT_FLOOW_USER, false);
		}else{
			send(Config.URL_DOMAIN_API + "/timeline/unfollow", 2, datas,MSG_WHAT_FLOOW_USER, false);
		}
		
	}
	//发送私信
		public void sendUser(String id,String conntext){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("toUserId", id);
			datas.put("msg", conntext);
			// sendUser, sendLetter and sendCoach all post toUserId and msg to /letter/post. They
			// differ only in the response code, so each caller gets its reply under its own what
			// value.
			send(Config.URL_DOMAIN_API + "/letter/post", 2, datas,MSG_WHAT_USER_SEND, false);
		}
		//获取个人全息
		public void getUserInfo(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("userId", id);
			send(Config.URL_DOMAIN_API + "/user/profile", 2, datas,MSG_WHAT_USER_INFO, false);
		}
		//获取直播token
		
		public void getToken(){
			Map<String, Object> datas = new HashMap<String, Object>();
			send(Config.URL_DOMAIN_API + "/chat/token/get", 2, datas,MSG_WHAT_USER_LIVE_TOKEN, false);
		}
		
		//获取直播房间内的用户信息
		public void getRoomUserInfo(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("userId", id);
			send(Config.URL_DOMAIN_API + "/user/tiny", 2, datas,MSG_WHAT_LIVE_USER_INFO, false);
		}
		
		//获取关注列表
		public void getMyFloow(){
			Map<String, Object> datas = new HashMap<String, Object>();
			send(Config.URL_DOMAIN_API + "/timeline/following", 2, datas,MSG_WHAT_MY_FLOOW, false);
		}
		
		//提交卡顿
		public void commitLoad(ArrayList<String> idKey, ArrayList<String> contentValue){
			Map<String, Object> datas = new HashMap<String, Object>();
			
			datas.put("actionType", "CLIENT_PLAYER_STUCK");
			// Same parallel-list pairing as commitBuild, but the fields are named data[key] and
			// the fixed actionType CLIENT_PLAYER_STUCK is always sent.
			if (idKey != null) {
				for (int i = 0; i < idKey.size(); i++) {
					String key = "data[" + idKey.get(i) + "]";
					datas.put(key, contentValue.get(i));
				}
			}
			LogUtil.d("msg", datas.toString());
			send(Config.URL_DOMAIN_API + "/user/log/action", 2, datas,MSG_WHAT_COMMIT_LOAD, false);
		}
		
		public void getM3u8(String url){
			LogUtil.d("url", url);
			Map<String, Object> datas = new HashMap<String, Object>();
			// Like configs, the caller supplies the complete URL; it is logged first and requested
			// with an empty field map.
			send(url, 2, datas,MSG_WHAT_M3U8, false);
		}
		
		//获取“我参与的”里面的数据
		public void getJoin(String birthTyp, String brithId, int page) {
			
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("birthType", birthTyp);
			datas.put("birthId", brithId);
			// The int page is converted to a String because createPostParams drops values of any
			// other type. getLikes, getLetter, blackList and getLetterInfo do the same conversion.
			datas.put("page", page+"");
			
			send(Config.URL_DOMAIN_API + "/footprint/get", 2, datas, MSG_WHAT_JOIN, false);
			
		}
		public void getTimeLineInfo(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("id", id);
			send(Config.URL_DOMAIN_API + "/timeline/view", 2, datas, MSG_WHAT_TIMELINE_FIFO, false);
		}
		
		public void getLikes(String id,int page){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("id", id);
			datas.put("page", page+"");
			send(Config.URL_DOMAIN_API + "/timeline/liked", 2, datas, MSG_WHAT_LIKES, false);
		}
		
		//获取私信列表
		public void getLetter(int page){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("page", page+"");
			send(Config.URL_DOMAIN_API + "/letter/sessions", 2, datas, MSG_WHAT_LEETER_LIST, false);
		}
		//发送私信
		public void sendLetter(String id,String content){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("toUserId", id);
			datas.put("msg", content);
			send(Config.URL_DOMAIN_API + "/letter/post", 2, datas, MSG_WHAT_SEND_LETTER, false);
		}
		
		//黑名单
		public void addBlack(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("userId", id);
			send(Config.URL_DOMAIN_API + "/blacklist/add", 2, datas, MSG_WHAT_ADD_BLACK, false);
		}
		//获取拉黑名单
		public void blackList(int page){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("page", page+"");
			send(Config.URL_DOMAIN_API + "/blacklist/lists", 2, datas, MSG_WHAT_BLACK_LIST, false);
		}
		//取消拉黑名单的人
		public void removeBlackList(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("userId", id);
			
			send(Config.URL_DOMAIN_API + "/blacklist/remove", 2, datas, MSG_WHAT_REMOVE_BLACK_LIST, false);
		}
		//拉取未读消息
		public void letterRef(String uId,String lastId){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("toUserId", uId);
			// lastId goes out under the field name letterId, next to toUserId.
			datas.put("letterId", lastId);
			
			send(Config.URL_DOMAIN_API + "/letter/refresh", 2, datas, MSG_WHAT_LETTER_REFRESH, false);
		}
		/**
		 * 获取私信详情内容
		 * @param id:对方id
		 */
		public void getLetterInfo(String id,int index,Activity contex){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("toUserId", id);
			// index is sent as the page field, converted with index+"".
			datas.put("page", index+"");
			send(Config.URL_DOMAIN_API + "/letter/session", 2, datas, MSG_WHAT_GET_LETTER_INFO, false);
			
		}
		
		
		public void getMe(){
			Map<String, Object> datas = new HashMap<String, Object>();
			send(Config.URL_DOMAIN_API + "/user/me", 2, datas, MSG_WHAT_USER_ME, false);
		}
		//修改密码
		public void modifyPwd(String old,String news){
			Map<String, Object> datas = new HashMap<String, Object>();
			// The old password uses the same field name, pwd, that login sends, and the new one
			// goes under newPwd.
			datas.put("pwd", old);
			datas.put("newPwd", news);
			send(Config.URL_DOMAIN_API + "/auth/pwd/store", 2, datas, MSG_WHAT_MODIFY_PWD, false);
		}
		
		//上传视频
		public void filmUpLoad(String url,String titile,String content){
			Map<String, Object> datas = new HashMap<String, Object>();
			// The url argument is sent as reference and content as desc. No File is put, so this
			// request carries only text fields.
			datas.put("reference", url);
			datas.put("title", titile);
			datas.put("desc", content);
			send(Config.URL_DOMAIN_API + "/film/upload", 2, datas, MSG_WHAT_FILM_UPLOAD, false);
		}
		
		//获取视频上传状态
		public void filmStatus(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("id", id);
			send(Config.URL_DOMAIN_API + "/film/status", 2, datas, MSG_WHAT_FILM_STATUS, false);
		}
		/**
		 * 修改个人资料 
		 * @param file:头像
		 * @param phone：电话
		 */
		public void userSet(File file,String phone){
			Map<String, Object> datas = new HashMap<String, Object>();
			
			// The avatar File is sent as a file part under avatar, and phone is added only when
			// non-empty. With both absent the request still goes out with an empty map.
			if(file != null){
				datas.put(KEY_AVATAR, file);
			}
			if(phone != null && !phone.isEmpty()){
				datas.put("phone", phone);
			}
			
			send(Config.URL_DOMAIN_API + "/user/set", 2, datas, MSG_WHAT_RESPONSE_USER_SET, false);
		}
		
		/**
		 * 更新用户信息，计算热量用
		 * @param gender
		 * @param year
		 * @param targets:[[key:value],]
		 */
		public void userSetforCalorie(String gender,String year,String[]... targets){
			Map<String, Object> datas = new HashMap<String, Object>();
			
			// gender and year are skipped only when null, so an empty string is still sent; setup,
			// by contrast, also skips an empty gender.
			if (gender != null) 
				datas.put(KEY_GENDER, gender);
			
			if (year != null)
				datas.put(KEY_YEAR, year);
			
			if (targets != null) { // 数值中有可能null，此时不设置
				
				for (int i = 0; i < targets.length; i++) { // {[key, val],[key,val], ...}
					String[] temp = targets[i]; // {key, val}
					datas.put(KEY_TARGETS + "[" + temp[0] + "]", temp[1]);
				}
				
			}
			
			send(Config.URL_DOMAIN_API + "/user/setfor/calorie", 2, datas, MSG_WHAT_RESPONSE_USER_SETFOR_CALORIE, false);
			
		}
		
		/**
		 * 课程分享
		 * @param playId:视频ID
		 */
		public void courseShare(String playId){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put(KEY_PLAY_ID, playId);
			send(Config.URL_DOMAIN_API + "/course/share", 2, datas, MSG_WHAT_RESPONSE_COURSE_SHARE, false);
			
		}
		
		/**
		 * 反馈列表
		 * @param page:页码，不大于0时不传
		 */
		public void feedLists( int page){
			Map<String, Object> datas = new HashMap<String, Object>();
			
			// For example, page 3 sends page=3, while 0 or -5 sends no page field at all.
			if(page > 0){
				datas.put("page", page+"");
			}
			send(Config.URL_DOMAIN_API + "/feed/lists", 2, datas, MSG_WHAT_RESPONSE_FEED_LISTS, false);
			
		}
		
		public void feedEffluent( int page){
			Map<String, Object> datas = new HashMap<String, Object>();
			
			// Same page rule as feedLists, applied to /feed/effluent.
			if(page > 0){
				datas.put("page", page+"");
			}
			send(Config.URL_DOMAIN_API + "/feed/effluent", 2, datas, MSG_WHAT_RESPONSE_FEED_EFFLUENT, false);
			
		}
		
		public void sendCoach(String id,String conntext){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("toUserId", id);
			datas.put("msg", conntext);
			// Same /letter/post request as sendLetter, reported under the feed code
			// MSG_WHAT_RESPONSE_FEED_SENDCOACH.
			send(Config.URL_DOMAIN_API + "/letter/post", 2, datas,MSG_WHAT_RESPONSE_FEED_SENDCOACH, false);
		}
		/**
		 * 反馈回复
		 * @param  parentId:上一条反馈id
		 * @param  userId:用户ID
		 * @param  title:标题
		 * @param  content:内容
		 */
		public void sendReply(String parentId,String userId,String title,String content){
			Map<String, Object> datas = new HashMap<String, Object>();
			// All four fields are put unconditionally, nulls included.
			datas.put("parentId", parentId);
			datas.put("userId", userId);
			datas.put("title", title);
			datas.put("content", content);
			send(Config.URL_DOMAIN_API + "/feed/reply", 2, datas, MSG_WHAT_RESPONSE_FEED_REPLY, false);
		}
		
		/**
		 * 反馈详情
		 * @param id:反馈item ID
		 */
		public void feedView(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("id", id);
			send(Config.URL_DOMAIN_API + "/feed/view", 2, datas, MSG_WHAT_RESPONSE_FEED_VIEW, false);
		}
		/**
		 * 获取城市信息
		 */
		public void gymCities(){
			Map<String, Object> datas = new HashMap<String, Object>();
			send(Config.URL_DOMAIN_API + "/gym/cities", 2, datas, MSG_WHAT_RESPONSE_GYM_CITIES, false);
		}
		
		
		/**
		 * 健身房列表
		 * @param cityId
		 */
		public void gymList(String cityId){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("cityId", cityId);
			// Goes to /pages/gym, while gymCities and gymDetail use paths under /gym.
			send(Config.URL_DOMAIN_API + "/pages/gym", 2, datas, MSG_WHAT_RESPONSE_GYM, false);
			
		}
		
		/**
		 * 健身房单项
		 * @param id:健身房ID
		 */
		public void gymDetail(String id){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("gymId", id);
			send(Config.URL_DOMAIN_API + "/gym/view", 2, datas, MSG_WHAT_RESPONSE_GYM_DETAIL, false);
		}
		
		/**
		 * 发起预约
		 * @param id：健身房ID
		 * @param withPhone：是否绑定
		 * @param phone:手机号
		 */
		public void gymMake(String id,String withPhone,String phone){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("gymId", id);
			datas.put("withPhone", withPhone);
			
			// phone is skipped only when null, while withPhone is always put, even if null.
			if(phone != null){
				datas.put("phone", phone);
			}
			send(Config.URL_DOMAIN_API + "/account/gymorder/make", 2, datas, MSG_WHAT_RESPONSE_GYM_MAKE, false);
		}
		
		/**
		 * 激活
		 * @param orderCode：预约码
		 */
		public void orderActivate(String orderCode){
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("orderCode", orderCode);
			send(Config.URL_DOMAIN_API + "/payment/order/activate", 2, datas, MSG_WHAT_RESPONSE_ORDER_ACTIVATE, false);
		}
		
		/**
		 * 点赞/取消
		 * @param birthType：同评论
		 * @param birthId: 同评论
		 */
		public void like(String birthType, String birthId){
			Map<String, Object> datas = new HashMap<String, Object>();
			// Same birthType and birthId pairing as commentLists and commentPost, sent to
			// /like/post.
			datas.put("birthId", birthId);
			datas.put("birthType", birthType);
			send(Config.URL_DOMAIN_API + "/like/post", 2, datas, MSG_WHAT_RESPONSE_LIKE, false);
		}
	
	
	/**
	 * 开启线程，发送网络请求
	 */
	public void send(final String url, final int type, final Map<String, Object> datas, final int what, final boolean bool) {
		
		// A new Thread is started per call. Requests run concurrently, and their replies can reach
		// the Handler in any order, whatever order the methods were called in.
		new Thread() {
			
			@Override
			public void run() {
				
				Client client = new Client();
				String response = new String();
				
				try {
					
					// Returns the response text or throws ConnectDefeatedException. The type and
					// bool arguments are passed through unchanged.
					response = client.run(url, datas, type, bool);
					// mHandler is checked only after the call returns, so with a null handler the
					// request still reaches the server and only the result is discarded.
					if (mHandler != null) {
						Bundle bundle = new Bundle();
						bundle.putString("response", response);
						bundle.putInt("request", REQUEST_OK);
						
						Message message = new Message();
						// what carries the code chosen by the request method; for example, login
						// sets MSG_WHAT_RESPONSE_LOGIN (10001), which is how one shared Handler
						// routes each reply.
						message.what = what;
						message.setData(bundle);
						// sendMessage queues the message on the Handler's Looper, so the Bundle is
						// read on that thread, not on this one.
						mHandler.sendMessage(message);
					}
					
				} catch (ConnectDefeatedException e) {
					
					// Only ConnectDefeatedException is turned into an error message. The exception
					// object itself travels in the Bundle through putSerializable, so the receiver
					// reads it back with getSerializable("error").
					if (mHandler != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("error", e);
						bundle.putInt("request", REQUEST_ERROR);
						
						Message message = new Message();
						// The error message keeps the same what as a success would, so the
						// receiver must check the "request" value before reading "response" or
						// "error".
						message.what = what;
						message.setData(bundle);
						mHandler.sendMessage(message);
					}
				}
				
			}
			
		}.start();
	}
	/**
	 * Same flow as send, but results go to the Handler passed in each call instead of mHandler.
	 * The Message's what is never set and stays 0, so that Handler has to know from context which
	 * request it is answering.
	 */
	public void sendNew(final String url, final int type, final Map<String, Object> datas, final boolean bool, final Handler handler) {
		
		new Thread() {
			
			@Override
			public void run() {
				
				Client client = new Client();
				String response = new String();
				
				try {
					
					response = client.run(url, datas, type, bool);
					if (handler != null) {
						Bundle bundle = new Bundle();
						bundle.putString("response", response);
						bundle.putInt("request", REQUEST_OK);
						
						Message message = new Message();
						message.setData(bundle);
						handler.sendMessage(message);
					}
					
				} catch (ConnectDefeatedException e) {
					
					if (handler != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("error", e);
						bundle.putInt("request", REQUEST_ERROR);
						
						Message message = new Message();
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
				
			}
			
		}.start();
	}
	
	
	/**
	 * 把Map拼接成?key=value&key=value...格式
	 * @param datas
	 * @return
	 */
	public static String createGetParams(Map<String, Object> datas) {
		
		// The first pair is prefixed with ? and each later pair with &, chosen by whether anything
		// has been appended yet.
		StringBuffer params = new StringBuffer();
		
		if (datas != null) { // 数据不为空时才去做解析
			
			Set<Map.Entry<String, Object>> params_set = datas.entrySet();
			
			// 无论 String or File 都是Object
			for (Map.Entry<String, Object> param : params_set) {
				
				// For {page: "2", id: "7"} the result is ?page=2&id=7 or ?id=7&page=2, because
				// HashMap iteration does not follow insertion order.
				if (params.length() > 0) {
					params.append("&");
				} else {
					params.append("?");
				}
				
				params.append(param.getKey().toString());
				params.append("=");
				// Keys and values are appended through toString as they are, without URL encoding.
				// A null value throws NullPointerException, and a File contributes its path
				// string.
				params.append(param.getValue().toString());

			}
			
		}
		
		// A null map and an empty map both give the empty string, so the result can be appended to
		// a URL unconditionally.
		return params.toString();
		
	}
	
	/**
	 * Builds the multipart body for a field map. datas must be non-null, because entrySet is
	 * called on it directly.
	 */
	public static HttpEntity createPostParams(Map<String, Object> datas) throws ConnectDefeatedException {
		
		MultipartEntityBuilder mpeb = MultipartEntityBuilder.create();
		mpeb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE); // 设置兼容模式
		// UTF-8 is set on the builder and, through contentType, on every text part, so non-ASCII
		// text such as comment content is written as UTF-8.
		mpeb.setCharset(Charset.forName("UTF-8"));
		
		ContentType contentType = ContentType.create("text/plain", "UTF-8");
		
		Set<Map.Entry<String, Object>> params_set = datas.entrySet();
		
		// 只处理String和File，其余类型跳过
		for (Map.Entry<String, Object> param : params_set) {
			
			Object value = param.getValue();
			String name = param.getKey();
			
			// Null values, such as a missing openKey, leave no part at all, and ints must already
			// be Strings by the time they reach here.
			if (value instanceof String) {
				mpeb.addTextBody(name, (String) value, contentType);
			} else if (value instanceof File) {
				// Each File becomes a part named after its map key, such as photo or avatar, and
				// FileBody takes the filename from the file's own name.
				File file = (File) value;
				mpeb.addPart(name, new FileBody(file)); // 默认 ContentType.DEFAULT_BINARY
			}
			
		}
		
		// Only the field names are logged; values, including passwords, do not appear in this
		// line.
		Log.i("message", "request: params=" + datas.keySet().toString());

		// Files are not read here: a FileBody streams the file's contents when the entity is
		// written to the connection.
		return mpeb.build();
		
	}
	
}
