/*
 * Holds the app's shared constants: storage folder names, result and broadcast codes, chat,
 * message and user type codes, click-event names and the server endpoint strings. Endpoints are
 * built by plain string concatenation during static initialization, top to bottom, from a few base
 * fields (SERVER_IP, SERVER_PRO, SERVER_URL_NEW, SERVER_URL, SERVER_URL_NEW_H5, SERVER_PRO_ICON).
 * Each derived URL therefore captures the base value as it stood when the class was initialized.
 * Many fields are non-final statics that any code may reassign, but reassigning a base later does
 * not rebuild URLs already made from it. Nested interfaces group related codes, and the one
 * method, getServer, maps a teacher flag to a short code.
 */
package com.ralsarex.mobile72.js;

public class Consts {
    /**
     * DEBUG_MODE and SIGNATURE are compile-time constants, so Java copies their values into every
     * class that reads them and may leave out code guarded by a constant false; changing either
     * takes effect only after those readers are recompiled.
     */
    public static final boolean DEBUG_MODE = false;
    /**
     * The folder names end in a slash, so concatenation joins them without a separator: PATH_APP
     * followed by PATH_VOICE gives "gnx/voice/".
     */
    public static final String PATH_APP = "gnx/";
    public static final String PATH_DOWNLOAD = "download/";// 下载文件目录
    public static final String PATH_VOICE = "voice/";
    public static final String PATH_VIDEO = "video/";
    public static final String IMAGE = "image/";
    public static final boolean SIGNATURE = true;
    /**
     * Non-final, so any code may reassign this key at runtime; every reader sees whatever value
     * was assigned last.
     */
    public static String SP_KEY_IS_TEACHER = "sp_key_is_teacher";
    public static final String VERSION_NAME = "1.0.0";
    public static final int APP_TYPE = 1;
    /**
     * Stored as text rather than an int, so it concatenates directly into strings; arithmetic on
     * it needs Integer.parseInt first, which gives 20.
     */
    public static final String PAGE_SIZE = "20";// 列表页请求数据长度
    /**
     * 8 * 1000 evaluates to 8000 at class initialization; the cast changes nothing because the
     * product is already an int. The field is non-final and can be changed at runtime.
     */
    public static int REFRESH_TIME = (int) (8 * 1000);
    public static String HELLOWORLD = "欢迎加入";
    public static int FROM_CLASS = 1;
    /**
     * Mutable, process-wide value that starts at -1 and is shared by all code in the process;
     * being a long, an int id compared against it is widened first.
     */
    public static long currentChatId = -1;
    public static int FROM_CONTACT = 0;
    /**
     * FROM_CLASS and FROM_DISCUSS both hold 1, so a source value of 1 matches either, while
     * FROM_CONTACT is 0 and FROM_CLAZZ is 2.
     */
    public static int FROM_DISCUSS = 1; // 来自抽屉
    public static int FROM_CLAZZ = 2;// 来自班级选择
    public static final String AccessToken = "token";
    public static final String ORIGIN_KEY = "origin";// origin
    /**
     * The two %s slots are filled in order by String.format; for example the arguments "7" and
     * VERSION_NAME give "p7a01v1.0.0". Extra arguments are ignored, and too few throw
     * MissingFormatArgumentException.
     */
    public static final String ORIGIN_FORMAT = "p%sa01v%s";
    /**
     * UPLOAD_SUCCESS (1007) and UPLOAD_FAILURE (1008) are distinct constant ints, so they can
     * serve as case labels in the same switch.
     */
    public static final int UPLOAD_SUCCESS = 1007;
    public static final int UPLOAD_FAILURE = 1008;
    public static final String UPLOAD_IMAGE_FILE = "upload.jpg";
    // 登录结果
    public static final int LOGIN_SECCESS = 1;
    /**
     * The login result codes are the distinct values 1, 2 and 3, so one switch can tell them
     * apart.
     */
    public static final int LOGIN_ERROR_ACCOUNT_PASS = 2;
    public static final int SERVER_UNAVAILABLE = 3;
    // 搜索类型
    public static final int SEARCH_TYPE_CONTRACT = 1;
    /**
     * The two search types are 1 and 2; as constants they are usable as case labels.
     */
    public static final int SEARCH_TYPE_SCHOOL_CONTRACT = 2;
    // 广播
    public static final String BROADCAST_ACTION_CONNECT = "com.ralsarex.mobile72.js.activity.manager.socketreceiver";
    /**
     * Android delivers a broadcast only to receivers whose filter action matches the string
     * exactly, so these action strings must not be respelled on one side only. The int codes that
     * follow are the distinct values 1 to 4.
     */
    public static final String BROADCAST_ACTTYPE_CONNECT = "actiontype";
    public static final int BROADCAST_REJECT = 1;
    public static final int BROADCAST_DISCONNECT = 2;
    public static final int BROADCAST_JX_REMIND_SHOW = 3;
    public static final int BROADCAST_JX_REMIND_HIDE = 4;
    /**
     * The chat and system message actions differ only in their last segment, so a filter
     * registered for one does not receive the other.
     */
    public static final String BROADCAST_NEW_CHAT_MESSAGE = "com.ralsarex.mobile72.js.intent.action.chat_message";
    public static final String BROADCAST_SYS_MESSAGE = "com.ralsarex.mobile72.js.intent.action.sys_message";
    /**
     * Most URLs below are derived from SERVER_IP. Because it is non-final and the derived fields
     * are computed once at class initialization, assigning a new value to it later leaves
     * SERVER_PRO, IM_ATTACHMENT_PACKAGE and every URL already built unchanged.
     */
    public static String SERVER_IP = "http://service.example";
    /**
     * A literal constant that does not depend on SERVER_IP, so changing the base host does not
     * move it.
     */
    public static final String IM_SERVER = "ws://203.0.113.10:8888/im";
    /**
     * Must stay below SERVER_IP. Static fields initialize in textual order, and Java rejects a
     * simple-name forward reference in a field initializer.
     */
    public static String SERVER_PRO = SERVER_IP + "/educloud2";
    /**
     * A single string literal, so it is a compile-time constant inlined into each class that reads
     * it; a replacement takes effect only after those classes are rebuilt.
     */
    public static final String sign = "308203733082025ba00302010202047d3c77be300d06092a864886f70d01010b05003069310b3009060355040613025a483110300e060355040813076a69616e6773753110300e060355040713076e616e6a696e673110300e060355040a13076c696e6b6167653110300e060355040b13076c696e6b6167653112301006035504031309656475636174696f6e3020170d3136313133303039323932345a180f32313136313130363039323932345a3069310b3009060355040613025a483110300e060355040813076a69616e6773753110300e060355040713076e616e6a696e673110300e060355040a13076c696e6b6167653110300e060355040b13076c696e6b6167653112301006035504031309656475636174696f6e30820122300d06092a864886f70d01010105000382010f003082010a028201010082af4d7dfaff75dd8ea4dc15ffafe2fddefa8e928b6038bf1eae3c81be0e6a97672d7adc3233db8104272df573afffb6013bac6c90dae3852ab01ce39793ccb345eaee1aec34785787b476feb6e953d7a27251e985a7b36e559363de74289c892d5327803b39e5e5d6e363328a6425903e1fa145b472257a0269d2d06d4051d9199cc82756e0f1ffb0135c174a6001f446e3f30d2ffb1df0e82cf4bfea3b734e6d46937c4380673dd3eb2ede63738c9ea6148d525f2a2c2f00731730cbdd6cc21dc04c06c6ca663fa97c843637057fdc3138acd0c4abe9d779f4f605ea2f5c26e89baa04706dc20926053967d4fbb9f3591e59799d539c18d8cefd7252de41e10203010001a321301f301d0603551d0e041604147361e2fa5e702f17ebe8fab0ca044e45c1dfe987300d06092a864886f70d01010b0500038201010066d693fce5b059641e3a36cf4d7a1d438473dd7ab4ef806330a314bb2bc068a9dad414d750d46a35dfeec5532c4b6dbe3423b5e2621126d5f862a592f734b7fb05bbd9da99b1e9f56ed746538eb8f6c919993250584f6808161f85abf1709a0b9aa1c5a630000be969523efcfb2b5fe0b7b4d1c8869ee6f4661274d3930ebec4d88de414c61920683c72c98dc98580a7bdb96a44c5d4e532945fbf876638c548f68a7a7418acf909c4a10e9637be5b95e9bba8cc943d07c6092626608831cdff56a8b88f2da81a9abb1445b8074b67b83282d4d779aa3a39e7f372f6525c4a6927c7497536d4451cd385595f1625eb05e9c38b96beb00cf3280cab8c43969551";
    public static final String IM_AUTHORITY = "com.ralsarex.mobile72.sz.im";
    public static final String PACKAGE = "com.ralsarex.mobile72.sz";
    /**
     * The base for most endpoint fields below. Each reads it once, at initialization.
     */
    public static String SERVER_URL_NEW = SERVER_PRO + "/api/k12";
    /**
     * Although declared final, this field and its neighbours are built from the non-final
     * SERVER_URL_NEW. That makes them ordinary fields computed at class initialization, not
     * constants inlined into callers.
     */
    public static final String SERVER_URL_LOGIN = SERVER_URL_NEW + "/login";
    public static final String SERVER_URL_LOGININFO = SERVER_URL_NEW + "/loginInfo";
    public static final String SERVER_URL_CODELOGIN = SERVER_URL_NEW + "/codelogin";
    public static final String SERVER_URL_SENDSMSCODE = SERVER_URL_NEW + "/sendSMSCode";
    public static final String SERVER_URL_CLASSROOMMESSAGE = SERVER_URL_NEW + "/classroomMessage";
    /**
     * Unlike the final endpoints around it, this field and SERVER_BATCHDELETEMESSAGE can be
     * reassigned at runtime.
     */
    public static String SERVER_DELETEMESSAGE = SERVER_URL_NEW + "/deleteMessage";
    public static String SERVER_BATCHDELETEMESSAGE = SERVER_URL_NEW + "/batchDeleteMessage";
    public static final String SERVER_URL_WAITEFDLIST = SERVER_URL_NEW + "/getWaitApproveFriendList";
    public static final String SERVER_URL_DELETEAPPLY = SERVER_URL_NEW + "/deleteApply";// 删除好友申请信息
    public static final String SERVER_URL_FINDFRIENDS = SERVER_URL_NEW + "/findFriend";// 查找好友
    /**
     * The base for the H5_ page addresses further down, which capture its value at initialization.
     */
    public static String SERVER_URL_NEW_H5 = SERVER_PRO + "/ucenter";
    /**
     * Builds the same text as SERVER_URL_NEW but is a separate field. Reassigning one affects
     * neither the other nor anything built from it. Later fields pick one or the other:
     * SERVER_sendMessage uses SERVER_URL, while SERVER_addFriendNew uses SERVER_URL_NEW.
     */
    public static String SERVER_URL = SERVER_PRO + "/api/k12";
    public static String OPINIONURL = SERVER_PRO + "/ucenter2/adviceReply/reply"; // 意见反馈
    /**
     * APPKEY is non-final and can be reassigned at runtime, while SECRET_KEY is a literal constant
     * inlined into its readers.
     */
    public static String APPKEY = "YOUR_APP_KEY";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    /**
     * A second base derived from SERVER_IP; PUBLIC_NUMBER_ICON_URL appends its own path to it.
     */
    public static String SERVER_PRO_ICON = SERVER_IP + "/webshare";
    /**
     * Spells out the segments that SERVER_PRO and SERVER_URL_NEW add instead of reading those
     * fields. Its text matches theirs only while both keep their initial values.
     */
    public static String SERVER_URL_OL = SERVER_IP + "/educloud2/api/k12";
    public static final String SERVER_URL_GETROLLADS = SERVER_URL_NEW + "/getRollAds";
    public static String SERVER_SENDMACHINERECORDNEW = SERVER_URL_NEW + "/sendMachineRecordNew";// 班牌考勤
    public static String SERVER_GETFEEDBACKTYPELIST = SERVER_URL_NEW + "/getFeedbackTypeList";// 获取问题类型列表。
    /**
     * Ends in an open downUrl= query parameter, so text concatenated onto it becomes that
     * parameter's value; an & inside appended text would start a new parameter.
     */
    public static String SERVER_SHARE_KEJIAN = SERVER_PRO + "/ucenter/H5resource/resPlayListShare?type_id=2&downUrl=";// 分享
    public static String SERVER_SHARETALK = SERVER_PRO + "/ucenter/homeSchoolH5/shareTalk";// 分享
    public static String DEFAULT_CLASS_ICON = SERVER_PRO + "/static/images/appImg/app_class_def_suzhou.png";
    public static String DEFAULT_CLASS_ICON2 = SERVER_PRO + "/static/images/appImg/app_class_def_suzhou.png";
    public static String SERVER_Register = SERVER_URL_NEW + "/register";// 用户注册
    public static String SERVER_getUpdatePlugin = SERVER_URL_NEW + "/updatePlugin";
    public static String SERVER_discussionGroupsList = SERVER_URL_NEW + "/discussionGroupsList";// 获取讨论组列表
    public static String SERVER_creatdiscussionGroup = SERVER_URL_NEW + "/creatdiscussionGroup";// 创建讨论组列表
    public static String SERVER_inviteFriendTodiscussGroup = SERVER_URL_NEW + "/inviteFriendTodiscussGroup";// 邀请用户加入讨论组
    public static String SERVER_getClassroomRemListByCId = SERVER_URL_NEW + "/getClassroomRemListByCId";// 根据班级ID获取班级备注
    public static String SERVER_discussionGroupsDetail = SERVER_URL_NEW + "/discussionGroupsDetail";// 获取讨论组详细
    public static String SERVER_getJoinedClassroomList = SERVER_URL_NEW + "/getJoinedClassroomList";// 获取已加入的班级列表
    public static String SERVER_findUserMassgeNew = SERVER_URL_NEW + "/findUserMassgeNew";// 获取通知
    public static String SERVER_uploadversion = SERVER_URL_NEW + "/uploadversion";
    public static String SERVER_getReceiveFlag = SERVER_URL_NEW + "/getReceiveFlag";// 获取消息接收
    public static String SERVER_settingsReceiveFlag = SERVER_URL_NEW + "/settingsReceiveFlag";// 修改消息推送状态接收
    public static String SERVER_updatePassword = SERVER_URL_NEW + "/updatePassword";// 修改密码
    public static String SERVER_foundList = SERVER_URL_NEW + "/foundList";// 发现
    public static String SERVER_studyInfo = SERVER_URL_NEW + "/studyInfo";// 发现_学在线
    public static String SERVER_deleteFriend = SERVER_URL_NEW + "/deleteFriend";// deleteFriend
    public static String SERVER_UnDisturb = SERVER_URL_NEW + "/UnDisturb";// 免打扰
    public static String SERVER_applyDoubleIdentify = SERVER_URL_NEW + "/applyDoubleIdentify";// 申请双重身份
    public static String SERVER_exitGroup = SERVER_URL_NEW + "/exitGroup";// 退出班级
    public static String SERVER_dissolutionDiscussionGroup = SERVER_URL_NEW + "/dissolutionDiscussionGroup";// 删除讨论组
    public static String SERVER_isCurrentUserExistOrg = SERVER_URL_NEW + "/isCurrentUserExistOrg";// 是否已经加入讨论组
    public static String SERVER_dissolutionClassroom = SERVER_URL_NEW + "/dissolutionClassroom";// 解散班级
    public static String SERVER_uploadFileData = SERVER_URL_NEW + "/uploadFileData";// 班级硬盘上传文件
    public static String SERVER_updateClassroomInfo = SERVER_URL_NEW + "/updateClassroomInfo";// 修改班级通告
    public static String SERVER_sendClassChatAttachment = SERVER_URL_NEW + "/sendClassChatAttachment";// 发送班级硬盘通告信息
    public static String SERVER_sendTalk = SERVER_URL_NEW + "/sendTalk";// 发送说说
    public static String SERVER_share_to_class = SERVER_URL_NEW + "/shareToClass";// 转发到班圈
    public static String SERVER_uploadMyAvatar = SERVER_URL_NEW + "/uploadMyAvatar";// 上传头像地址
    public static String SERVER_GETACTIVITYURL = SERVER_URL_NEW + "/getActivityUrl";// 广场
    public static String SERVER_tabBarInfoConfigurable = SERVER_URL_NEW + "/tabBarInfoConfigurable";
    public static String SERVER_shareChannel = SERVER_URL_NEW + "/shareChannel";// 分享渠道
    public static String SERVER_CLASSROOMNETDISK = SERVER_URL_NEW + "/classroomNetDisk";
    public static String SERVER_RCLASENAMESROOMNETDISKFILE = SERVER_URL_NEW + "/rClasenamesroomNetDiskFile";
    public static String SERVER_DELETECLASSROOMNETDISKFILE = SERVER_URL_NEW + "/deleteClassroomNetDiskFile";
    public static String SERVER_GETCLASSTASKID = SERVER_URL_NEW + "/getClassTaskId";
    /**
     * Builds from SERVER_PRO with "/ucenter" written out, so it yields the same text as
     * H5_ClassDetailUrlAddress, which goes through SERVER_URL_NEW_H5.
     */
    public static String SERVER_JOINCLASS = SERVER_PRO + "/ucenter/h5reg/toInvitation";
    /**
     * Holds the same text as SERVER_getJoinedClassroomList, and SERVER_UPDATECLASSROOMINFO and
     * SERVER_DISSOLUTIONCLASSROOM likewise match their lower-case counterparts. Each is its own
     * field, so reassigning one leaves its twin unchanged.
     */
    public static String SERVER_GETJOINEDCLASSROOMLIST = SERVER_URL_NEW + "/getJoinedClassroomList";
    public static String SERVER_CREATCLASSROOM = SERVER_URL_NEW + "/creatClassroom";
    public static String SERVER_COURSEWAREDEFAULTLIST = SERVER_URL_NEW + "/coursewareDefaultList";
    public static String SERVER_COURSEWARELIST = SERVER_URL_NEW + "/coursewareList";
    public static String SERVER_COURSEWARETYPELIST = SERVER_URL_NEW + "/coursewareTypeList";
    public static String SERVER_DELETEPARENT = SERVER_URL_NEW + "/deleteParent";
    public static String SERVER_DELETESTUDENT = SERVER_URL_NEW + "/deleteStudent";
    public static String SERVER_UPDATESTUDENTINFO = SERVER_URL_NEW + "/updateStudentInfo";
    public static String SERVER_UPDATEPARENTINFO = SERVER_URL_NEW + "/updateParentInfo";
    public static String SERVER_GETOFFICEMESSAGELIST = SERVER_URL_NEW + "/getOfficeMessageList";
    public static String SERVER_SEARCHCLASSROOMINFO = SERVER_URL_NEW + "/searchClassroomInfo";
    public static String SERVER_HOMEANDSCHOOLEDITAGIN = SERVER_URL_NEW + "/homeAndSchoolEditAgin";
    public static String SERVER_OFFICEMESSAGEEDITAGIN = SERVER_URL_NEW + "/officeMessageEditAgin";
    public static String SERVER_GREATESTTACHERREC = SERVER_URL_NEW + "/greatestTacherRec";
    public static String SERVER_UPDATECLASSROOMINFO = SERVER_URL_NEW + "/updateClassroomInfo";
    public static String SERVER_IMNODISTURB = SERVER_URL_NEW + "/IMNoDisturb";
    public static String SERVER_CLASSROOMISREQUIREVALIDATION = SERVER_URL_NEW + "/classroomIsRequireValidation";
    public static String SERVER_DISSOLUTIONCLASSROOM = SERVER_URL_NEW + "/dissolutionClassroom";
    public static String SERVER_APPROVEJOINCLASSROOM = SERVER_URL_NEW + "/approveJoinClassroom";
    public static String SERVER_ResetPwd = SERVER_URL_NEW + "/resetPassword"; // 教师锁屏重置密码
    public static String SERVER_GET_JXHD_RECEIVER = SERVER_URL_NEW + "/getHomeSchoolGroupInfo"; // 根据群id查询群信息。
    public static String SERVER_GET_NPS_ADDRESS = SERVER_URL_NEW + "/getNPSAddress"; // 获取nps调研地址。
    /**
     * Like every H5_ field built on SERVER_URL_NEW_H5, this keeps the base's value from
     * initialization time.
     */
    public static String H5_CUSTOM_MANAGER = SERVER_URL_NEW_H5 + "/sub/html5/getClientManagerList"; // 客户经理
    public static String H5_ADVICEREPLY_REPLY = SERVER_URL_NEW_H5 + "/adviceReply/reply"; // 投诉和建议h5
    public static String H5_CLASS_CIRCLE = SERVER_URL_NEW_H5 + "/homeSchoolH5/classCircle"; // 班级圈h5
    public static String H5_HelpCenterUrlAddress = SERVER_URL_NEW_H5 + "/help/html5/toAppHelpIndex"; // 帮助中心
    public static String H5_PersonInformationUrlAddress = SERVER_URL_NEW_H5 + "/html5/friend/profile"; // 个人信息
    /**
     * Built from SERVER_PRO with "/ucenter" written out and ending in childId=, so appending an id
     * such as 42 yields ".../childProfile?childId=42".
     */
    public static String H5_CHILDINFO = SERVER_PRO + "/ucenter/html5/child/childProfile?childId="; // 孩子详情
    public static String H5_FeedbackUrlAddress = SERVER_URL_NEW_H5 + "/html5/feedback/index"; // 意见反馈
    public static String H5_JxhdDetailUrlAddress = SERVER_URL_NEW_H5 + "/homeSchoolH5/homeSchool"; // 家校互动详情
    public static String H5_OfficeMessageDetailUrlAddress = SERVER_URL_NEW_H5 + "/officeMsgH5/officeMsg"; // 官方消息详情
    public static String H5_AllSubscribeListUrlAddress = SERVER_URL_NEW_H5 + "/sub/html5/index"; // 全部订阅地址
    /**
     * Built from SERVER_IP with "/webshare" written out, giving the same prefix as
     * SERVER_PRO_ICON.
     */
    public static String H5_UserAvatarFixedUrlAddress = SERVER_IP + "/webshare/static/ucenter/user/"; // 用户头像固定地址
    public static String H5_FindUrlAddress = SERVER_URL_NEW_H5 + "/discover/index"; // 发现
    /**
     * Ends in a slash, so a value concatenated on becomes the last path segment: appending 5 gives
     * ".../topics/detail/5". The four activity fields and H5_EXPERT_STUDIO below follow the same
     * pattern.
     */
    public static String H5_TODAYS_TOPIC_DETAIL = SERVER_URL_NEW_H5 + "/topics/detail/"; // 今日话题详情
    public static String H5_WONDERFUL_ACTIVITY1 = SERVER_URL_NEW_H5 + "/activityBM/index/";
    public static String H5_WONDERFUL_ACTIVITY2 = SERVER_URL_NEW_H5 + "/activityCard/index/";
    public static String H5_WONDERFUL_ACTIVITY3 = SERVER_URL_NEW_H5 + "/activityMs/index/";
    public static String H5_WONDERFUL_ACTIVITY4 = SERVER_URL_NEW_H5 + "/activityZp/index/";// 精彩活动详情
    /**
     * Ends in an open brandEduId= query parameter, so an appended id becomes its value.
     */
    public static String H5_BRAND_EDUCATION = SERVER_URL_NEW_H5 + "/brandEdu/brandEduDetail?brandEduId=";
    public static String H5_EXPERT_STUDIO = SERVER_URL_NEW_H5 + "/experts/html5/detail/";

    // 学在线
    public static String H5_TeacherRecommdUrlAddress = SERVER_URL_NEW_H5 + "/H5resource/index"; // 教师点播首页
    /**
     * These learning-page addresses share the H5 base and differ only in path.
     */
    public static String H5_RecommdAppUrlAddress = SERVER_URL_NEW_H5 + "/H5app/index"; // APP推荐首页
    public static String H5_FindResLableUrlAddress = SERVER_URL_NEW_H5 + "/H5resource/findResLable"; // 分区点播
    public static String H5_StudyUrlAddress = SERVER_URL_NEW_H5 + "/H5resource/studyIndex";
    public static String H5_ClassDetailUrlAddress = SERVER_URL_NEW_H5 + "/h5reg/toInvitation";
    public static String H5_TeacherAddClassUrlAddress = SERVER_URL_NEW_H5 + "/h5reg/toSubjectPage";
    public static String H5_ParentAddChildUrlAddress = SERVER_URL_NEW_H5 + "/html5/child/getChildList";
    // 私聊
    public static final String IM_ATTACHMENT_PACKAGE = SERVER_IP;
	// 上传附件
    public static String SERVER_uploadAttachment = SERVER_IP + "/userApi/uploadFile";
    public static String SERVER_HOST = "";
    /**
     * The userApi endpoints are built directly on SERVER_IP, outside the path that SERVER_PRO
     * adds.
     */
    public static String SERVER_GetSMSCode = SERVER_IP + "/userApi/sendSMSCode";// 验证码
    public static String SERVER_EnteringPerson_Register = SERVER_IP + "/userApi/setPasswordOffRegister";// 录入并且注册人员
    public static String SERVER_SetPerson_Info = SERVER_IP + "/userApi/updateUserInfo";  // 设置个人信息
    public static String SERVER_ChangePwd = SERVER_IP + "/userApi/updatePassword";// 改密Api
    public static String SERVER_GetVersion = SERVER_IP + "/userApi/checkVersion";// 获取版本号Api
    /**
     * Adds a "/Client" segment after SERVER_URL, unlike most endpoints, which append the action
     * directly.
     */
    public static String SERVER_getAppInterfaceInfoConfigurable = SERVER_URL + "/Client/appInterfaceInfoConfigurable";
    // 学校
    public static String SERVER_GetSchoolInfo = SERVER_IP + "/schoolApi/getAllSchoolList";// 获取学校信息Api
    /**
     * The school endpoints, like the classroom ones below, sit directly under SERVER_IP in their
     * own path group.
     */
    public static String SERVER_Add_School = SERVER_IP + "/schoolApi/joinSchool";// 加入学校Api
    public static String SERVER_Exit_School = SERVER_IP + "/schoolApi/quitSchool";// 退出学校Api
    // 班级
    public static String SERVER_GetClassroom_bySchoolID = SERVER_IP + "/classroomApi/getClassroomListBySchool";// 取得班级by学校Api
    /**
     * The classroom group is also built on SERVER_IP, so it differs from the classroom endpoints
     * built on SERVER_URL_NEW above.
     */
    public static String SERVER_Exit_Classroom = SERVER_IP + "/classroomApi/quitClassroom";// 退出班级Api
    public static String SERVER_SetClassroomEnter_Auth = SERVER_IP + "/classroomApi/setClassroomIsAutoApprove";// 设置班级加入审核方式
    public static String SERVER_GetClassroom_PendingAudit = SERVER_IP + "/classroomApi/getWaitApproveUserList";// 获取班级加入待审核人员
    public static String SERVER_ReviewClassroom = SERVER_IP + "/classroomApi/approveJoinClassroom";// 审核班级加入请求
    public static String SERVER_Apply_EnterClassroom = SERVER_IP + "/classroomApi/applyJoinClassroom";// 申请班级加入Api
    public static String SERVER_Kickoff_Classroom = SERVER_IP + "/classroomApi/kickoffClassroomMember";// 踢出班级Api
    public static String SERVER_Change_ClassroomName = SERVER_IP + "/classroomApi/updateClassroomVisitCard";// 更改群组名片
    public static String SERVER_Invite_ClassroomName = SERVER_IP + "/classroomApi/invitationJoinClassroom";// 邀请加入班级
    public static String SERVER_GetClassroom_member = SERVER_IP + "/classroomApi/getClassroomMemberList";// 取得班级成员Api
    // 好友
    public static String SERVER_approveFriendInvitationNew = SERVER_URL + "/Client/approveFriendInvitationNew";// 同意好友邀请
    /**
     * Friend endpoints mix three bases: SERVER_URL with "/Client", SERVER_URL_NEW, and SERVER_IP
     * with "/friendApi".
     */
    public static String SERVER_addFriendNew = SERVER_URL_NEW + "/addFriend";// 添加好友
    public static String SERVER_approveFriendInvitation = SERVER_URL_NEW + "/approveFriendInvitation";// 同意拒绝好友
    public static String SERVER_FriendList = SERVER_IP + "/friendApi/getFriendList";// 好友菜单
    public static String SERVER_Invite_Friend = SERVER_IP + "/friendApi/invitationFriend";// 邀请好友
    public static String SERVER_SeacherFriend = SERVER_URL_NEW + "/findFriend";// 搜索好友
    // 家校互动
    public static String SERVER_sendMessage = SERVER_URL + "/sendMessage";// 发布通知
    public static String SERVER_getSubjectList = SERVER_URL + "/getSubjectList";// 科目列表
    // 官方消息
    public static String SERVER_sendOfficeMessage = SERVER_URL + "/sendOfficeMessage";// 发布官方消息
    /**
     * Built on SERVER_URL_NEW, while SERVER_sendOfficeMessage just above uses SERVER_URL.
     */
    public static String SERVER_getOfficeGroupInfo = SERVER_URL_NEW + "/getOfficeGroupInfo";// 获取官方消息群信息
    // 家校互动
    public static String SERVER_getHomeSchoolGroupInfo = SERVER_URL + "/getHomeSchoolGroupInfo";// 获取家校互动群信息
    /**
     * SERVER_ShareLog and its neighbours read SERVER_URL or SERVER_URL_NEW as each line states;
     * both give the same text at initialization.
     */
    public static String SERVER_ShareLog = SERVER_URL + "/sharelog";// 分享日志
    public static String SERVER_getJoinedFriendList = SERVER_URL_NEW + "/getJoinedFriendList";// 获取已加入的好友列表
    public static String SERVER_satisfactionSubmit = SERVER_URL_NEW + "/satisfactionSubmit";// 提交评论
    public static String SERVER_getLastestTopicActivityInfo = SERVER_URL + "/Client/getLastestTopicActivityInfo";// 获取精彩活动与今日话题
    // 支付
    public static String SERVER_PaymentType = SERVER_IP + "/orderApi/getSystemOrderProjectList";//获取所有缴费项目
    /**
     * The payment endpoints all sit under SERVER_IP in the orderApi path.
     */
    public static String SERVER_PaymentCreate = SERVER_IP + "/orderApi/teacherCreateOrder";//创建缴费项目
    public static String SERVER_PaymentCreateList = SERVER_IP + "/orderApi/getTeacherOrderProjectList";//所创建的缴费列表
    public static String SERVER_PaymentList = SERVER_IP + "/orderApi/getMyOrderList";//查看缴费项目列表
    public static String SERVER_PaymentDetail = SERVER_IP + "/orderApi/getOrderDetailByProjectId";//缴费项目详情
    public static String SERVER_PaymentRefuse = SERVER_IP + "/orderApi/refuseOrder";//拒绝缴费
    // 考勤
    public static String SERVER_GETKAOQINMEMBERS = SERVER_URL + "/getKaoqinMembers";// 获取考勤班级学生
    // 广场
    public static String SERVER_shareToPhotoWall = SERVER_URL + "/Client/shareToPhotoWall";// 转发到照片墙
    /**
     * SERVER_joinPhotoWall omits the "/Client" segment that SERVER_shareToPhotoWall includes.
     */
    public static String SERVER_joinPhotoWall = SERVER_URL + "/joinPhotoWall";// 参加照片墙接口
    // 公司相关应用授权
    public static String SERVER_companyAppGrant = SERVER_URL + "/Client/companyAppGrant";


    /**
     * A literal constant, so its value is inlined into the classes that read it.
     */
    public static final int CHAT_NOTIFICATION_ID = -1;
    /**
     * Non-final and ending in an underscore, so concatenating an id such as 7 gives "UnRead_7".
     */
    public static String UNREAD_HEADER = "UnRead_";

    /**
     * Fields in an interface are implicitly public, static and final, so these ints are constants
     * usable as case labels. They are all distinct and run from 10001 to 10026, with no entry for
     * 10003, 10024 or 10025.
     */
    public interface ChatId {
        int HUATI = 10001; // 今日话题
        int HUODONG = 10002; // 精彩活动
        int HOMEWORK = 10004; // 新作业
        int COMMENT = 10005; // 新评论
        int NOTICE = 10006; // 新通知
        int FRIEND_REQ = 10007; // 好友请求
        int FRIEND_AGREE = 10008; // 好友同意
        int FRIEND_DEL = 10009; // 好友被删除
        int NOTICE_VOTE = 10010; // 家校互动投票
        int NOTICE_CLASS = 10011; // 家校互动班级消息
        int NOTICE_TUNIU = 10012; // 家校互动屠牛消息
        int NOTICE_OFFICE_SMS = 10013; // 官方消息
        int NOTICE_COURSEWARE = 10014; // 电子书包
        int NOTICE_BANJIQUAN = 10015;
        int NOTICE_BRAND_EDU = 10016; // 品牌培训
        int NOTICE_EXPERT_STUDIO = 10017;
        int NOTICE_SCORE = 10018;
        int QUIT_GROUP = 10019; // 退出家校互动群
        int NOTICE_PUBLICNUMBER = 10020; // 订阅号
        int EDIT_GROUP_NAME = 10021; // 修改群简介
        int REPLY_JOIN_CLASS = 10022; // 加入班级审批回复
        int CLASS_VERIFY_PASS = 10023;
        int SHOW_NPS = 10026; // 显示NPS调研的消息
    }

    /**
     * The string keys do not pair one-to-one with ChatId by name: NOTICE_VOTE has no key here,
     * MESSAGECENTER has no ChatId entry, and OFFICE_SMS corresponds in name to NOTICE_OFFICE_SMS.
     * The values mix letter case and are compared exactly, so "Huati" and "huati" differ.
     */
    public interface ChatIdKey {
        String HUATI = "Huati"; // 今日话题
        String HUODONG = "Huodong"; // 精彩活动
        String HOMEWORK = "Homework"; // 新作业
        String COMMENT = "Comment"; // 新评论
        String NOTICE = "Notice"; // 新通知
        String FRIEND_REQ = "Friend_req"; // 好友请求
        String FRIEND_AGREE = "Friend_agree"; // 好友同意
        String FRIEND_DEL = "Friend_del"; // 好友被删除
        String NOTICE_CLASS = "Notice_class"; // 家校互动班级消息
        String NOTICE_TUNIU = "Notice_tuniu"; //家校互动屠牛消息
        String OFFICE_SMS = "office_sms"; //官方消息
        String COURSEWARE = "courseware"; //电子书包
        String BANJIQUAN = "banjiquan"; //班级圈
        String MESSAGECENTER = "messagecenter"; //消息中心
        String BRAND_EDU = "brand_edu"; //品牌培训
        String EXPERT_STUDIO = "expert_studio"; //名师工作室
        String PUBLICNUMBER = "Notice_publicnumber";//订阅号
    }

    /**
     * The two keys below are case-sensitive literals; reads and writes must use exactly the same
     * text.
     */
    public static final String FLOAT_ADV_CONFIG_SP_NAME = "float_adv_config_sp_name";
    public static final String FLOAT_ADV_SP_KEY_CLASS = "isClassAdvShow";
    public static final String FLOAT_ADV_SP_KEY_SUTDY = "isStudyAdvShow";

    // 家校互动聊天类型
    public interface ChatType {
        /**
         * The codes run 0, 1, 2 and then jump to 10 and 11, so a check for a single range would
         * not cover them all.
         */
        int CHAT_TYPE_SINGLE = 0; // 单聊
        int CHAT_TYPE_GROUP = 1; // 群聊
        int CHAT_TYPE_NOTICE = 2; // 家校互动
        int CHAT_TYPE_TODAY_TOPIC = 10; // 今日话题
        int CHAT_TYPE_WONDER_EXER = 11; // 精彩活动
    }

    // 家校互动消息类型
    public interface JxhdType {
        /**
         * The values are distinct but not in order (1, 2, 3, 4, 14, 10, 16), so no code between
         * them can be assumed unused, and they cannot be treated as a contiguous range.
         */
        int OFFICESMS = 1; // 通知
        int NOTICE = 2; // 通知
        int COMMENT = 3; // 评论
        int SCORE = 4; // 成绩
        int HOMEWORK = 14; // 作业
        int NOTICE_VOTE = 10; // 投票
        int KE_JIAN = 16; // 课件
    }

    // 用户身份
    public interface UserType {
        /**
         * DEFAULT is 0, and TEACHER_HIGH is 10, outside the run 1 to 5 used by the other roles.
         */
        int DEFAULT = 0;
        int TEACHER = 1; // 教师
        int STUDENT = 2; // 学生
        int PARENT = 3;
        int ZU_ZHANG = 4;
        int XIAO_ZHANG = 5;
        int TEACHER_HIGH = 10;// 查询群组用户列表传值
    }

    /**
     * These codes are Strings, not ints, so they are not interchangeable with UserType values and
     * must be compared with equals rather than ==.
     */
    public interface UserTypeHeader {
        String TEACHER = "100"; // 教师 班级圈用
        String STUDENT = "200"; // 学生 班级圈用
        String PARENT = "300"; // 家长 班级圈用
        String TEACHER_HIGH = "400"; // 高级版微校务活教师
    }

    /**
     * SMS purposes are the distinct values 1 to 5.
     */
    public interface SmsType {
        int LOGIN = 1; // 登录
        int REGISTER = 2; // 注册
        int FORGET_PASSWORD = 3; // 找回密码
        int APP_PAY = 4; // 应用支付验证码
        int PHONE_VALIDATOR = 5; // 检测手机状态
    }

    /**
     * The two box types are 1 and 2.
     */
    public interface MessageListType {
        int RECEIVE_BOX = 1; // 收件箱
        int SEND_BOX = 2; // 发件箱
    }

    /**
     * Search states start at 1, so 0 is not one of these statuses.
     */
    public interface SearchPersonSts {
        int BEFRIEND = 1; // 已经是好友
        int WAITFOR_AGREE = 2; // 等待同意
        int NOT_FRIEND = 3; // 不是好友
    }

    /**
     * Unlike SearchPersonSts, these statuses start at 0, so a default int 0 reads as
     * HAS_CONFIRMED.
     */
    public interface FriendApplicantsSts {
        int HAS_CONFIRMED = 0; // 已经同意
        int HAS_REJECTED = 1; // 已经拒绝
        int WAIT_FOR_CONFIRM = 2; // 等待处理
    }

    /**
     * Only SP_FILENAME_APP_NEW is final; the three names below can be reassigned at runtime.
     */
    public static final String SP_FILENAME_APP_NEW = "sp_filename_app_new";
    public static String SHARED_NAME_BANJIQUAN_UNREAD = "shared_name_banjiquan_unread";
    public static String SHARED_KEY_BANJIQUAN_CLASSID = "classId";
    public static String SHARED_KEY_CLASSROOMTYPE0 = "shared_key_classroomtype0"; //是否有0

    /**
     * Reads no state and can return only "a01" when isTeacher is true and "a03" when it is false.
     */
    public static String getServer(boolean isTeacher) {
        return isTeacher ? "a01" : "a03";
    }

    /*公号的详情地址*/
    public static final String PUBLIC_NUMBER_DETAILE_URL = SERVER_PRO + "/ucenter/sub/html5/index";
    // 公众号图标
    public static final String PUBLIC_NUMBER_ICON_URL = SERVER_PRO_ICON
            + "/manage/sub/logo";

    /**
     * A literal constant whose exact text is the identifier, so any code that sends or matches it
     * must spell it identically.
     */
    public static final String RECEIVER_FRAGMENT_WEBVIEW_REFRESH = "receiver_fragment_webview_refresh"; // 刷新用

    // 图片选择
    public static final String CHOOSE_PIC_TOTAL = "choose_pic_total"; // 选择的图片已经有多少张
    /**
     * CHOOSE_PIC_TOTAL and CHOOSE_PIC_MAX hold key names, not counts; a reader must look up the
     * same text to get a value back.
     */
    public static final String CHOOSE_PIC_MAX = "choose_pic_max"; // 最多选择的图片张数
    /*首页统计*/
    public static final String CLICKHOMEBANNER = "clickHomeBanner"; // 头部banner点击
    /**
     * Each click-event constant is an exact camel-case literal, and the spelling itself is the
     * identifier, so renaming the field is harmless but changing its text is not.
     */
    public static final String CLICKHOMERECOMMEND = "clickHomeRecommend"; // 推荐列表点击
    public static final String CLICKHOMEPLUS = "clickHomePlus"; // +号点击
    public static final String CLICKHOMEPLUSADDCLASS = "clickHomePlusAddClass"; // 点击首页+中添加班级
    public static final String CLICKHOMEPLUSJOINCLASS = "clickHomePlusJoinClass"; // 点击首页+中加入班级
    public static final String CLICKHOMEPLUSADDCONTACTS = "clickHomePlusAddContacts"; // 点击首页+中添加通讯录
    public static final String CLICKHOMEPLUSSCAN = "clickHomePlusScan"; // 点击首页+中扫一扫
    public static final String CLICKHOMEOFFICE = "clickHomeOffice"; // 点击首页官方图标
    public static final String CLICKHOMEOFFICEINBOX = "clickHomeOfficeInBox"; // 点击首页官方进入收件箱
    public static final String CLICKHOMEOFFICEOUTBOX = "clickHomeOfficeOutBox"; // 点击首页官方进入发件箱（家长不能点击）
    public static final String CLICKHOMEOFFICEPLUS = "clickHomeOfficePlus"; // 点击首页官方+号
    public static final String CLICKHOMEOFFICESENT = "clickHomeOfficeSent"; // 点击首页官方发件
    /*班级会话界面*/
    public static final String CLICKHOMEXXTCLASS = "clickHomeXXTClass"; // 点击班级-班级群
    public static final String CLICKHOMEXXTCLASSMESSAGE = "clickHomeXXTClassMessage"; // 点击班级-班级群通知
    public static final String CLICKHOMEXXTCLASSMOMENT ="clickHomeXXTClassMoment"; // 点击班级-班级群动态
    public static final String CLICKHOMEXXTCLASSMEMBER = "clickHomeXXTClassMember"; // 点击班级-班级群成员
    public static final String CLICKHOMEXXTSENTNOTICE = "clickHomeXXTSentNotice"; // 点击班级发布通知
    public static final String CLICKHOMEXXTSENTHOMEWORK = "clickHomeXXTSentHomework"; // 点击班级发布作业
    public static final String CLICKHOMEXXTSENTCOURSEWARE ="clickHomeXXTSentCourseware"; // 点击班级发布课件
    public static final String CLICKHOMEXXTMOMENTSENT = "clickHomeXXTMomentSent"; // 点击班级圈首页-拍照
    /*讨论组会话界面*/
    public static final String CLICKHOMEPLUSSENTGRUOPCHAT = "clickHomePlusSentGruopChat"; // +进入发布讨论组通知列表
    public static final String CLICKHOMEPLUSSENTMESSAGE = "clickHomePlusSentMessage"; // 讨论组会话内发布通知
    public static final String CLICKHOMEPLUSSENTHOMEWORK = "clickHomePlusSentHomework"; // 讨论组会话内发布作业
    public static final String CLICKHOMEPLUSSENTNOTICE = "clickHomePlusSentNotice"; // 讨论组会话内发布公告
    public static final String CLICKHOMEPLUSSENTCOURSEWARE = "clickHomePlusSentCourseware"; // 讨论组会话内发布课件
    /*发现*/
    public static final String CLICKDOCKPARENTS = "clickDockParents"; // 家长
    public static final String CLICKDOCKCONTACTS = "clickDockContacts"; // 通讯录
    public static final String CLICKDOCKTEACHER = "clickDockTeacher"; //好老师
    /*首页底部四个tab页*/
    public static final String CLICKMAINVIEWHOMEANDSCHOOLVIEW = "clickMainViewHomeAndSchoolView"; // 家校tab页
    public static final String CLICKMAINVIEWMESSAGEVIEW = "clickMainViewMessageView"; // 消息tab页
    public static final String CLICKMAINVIEWLEARNINGVIEW = "clickMainViewLearningView"; // 学习tab页
    public static final String CLICKMAINVIEWDISCOVERVIEW = "clickMainViewDiscoverView"; // 发现tab页
    /*学习*/
    public static final String CLICKLEARNINGRECOMMEND = "clickLearningRecommend"; // 学习_推荐列表
    public static final String CLICKLEARNINGRECOMMENDAPP = "clickLearningRecommendAPP"; // 学习_推荐APP列表
    /*消息*/
    public static final String CLICKMESSAGEGROUPCHAT = "clickMessageGroupChat"; // 消息-订阅号
    public static final String CLICKMESSAGESUBSCRIBE = "clickMessageSubscribe"; // 消息-订阅
    public static final String CLICKMESSAGECUSTOMERMANAGER = "clickMessageCustomerManager"; // 消息-客户经理
    /*聊天页功能点按统计*/
    public static final String CLICK_CHAT_SEND = "clickChatSend"; // 聊天界面发送按钮
    /**
     * The homework voice, timing and picture names share the "clickHomework" prefix and differ
     * only in their last word.
     */
    public static final String CLICKHOMEWORKVOICE = "clickHomeworkVoice"; // 进入作业页面后录音按钮
    public static final String CLICKHOMEWORKTIMING = "clickHomeworkTiming"; // 进入作业页面后定时按钮
    public static final String CLICKHOMEWORKPIC = "clickHomeworkPic"; // 进入作业页面后图片按钮
    /*设置*/
    public static final String CLICKSETTINGFEEDBACK = "clickSettingFeedback"; // 意见反馈
    /**
     * The settings help name and the feedback name above both start with "clickSetting".
     */
    public static final String CLICKSETTINGHELP = "clickSettingHelp"; // 帮助
    // 省份编码
    public static final String PROVINCE = "11";
}
