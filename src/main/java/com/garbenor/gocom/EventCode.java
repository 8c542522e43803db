/*
 * Gives each named event its own int, taken from one private counter that is post-incremented as
 * the class initializes. The values therefore run 0, 1, 2 and upward in the exact order the fields
 * are written. The codes carry no data or behaviour of their own; other code only compares against
 * them. Because each value comes from its position, inserting, removing or reordering a field
 * shifts every value declared after it. The section banners group events by topic, but the numbers
 * follow declaration order alone.
 */
package com.garbenor.gocom;

/**
 * Holds only static final ints, and nothing here maps a number back to its name. To read a logged
 * code, count the declarations from GC_Login, which is 0.
 */
public class EventCode {
	/**
	 * Every initializer below reads and bumps this counter. It must stay declared above them,
	 * because Java runs static initializers in textual order and a forward use of the simple name
	 * in an initializer does not compile. Class initialization runs once under the JVM's init
	 * lock, so the increments never race. Afterwards the counter holds the next unused value.
	 */
	private static int CODE_INC = 0;
	
	/**
	 * Post-increment yields the old value, so this code is 0 and the counter becomes 1. CODE_INC++
	 * is not a constant expression, so none of these fields can be a switch case label or an
	 * annotation value; callers use == or map lookups instead. For the same reason the values are
	 * never inlined into other classes but read from this class at run time.
	 */
	public static final int GC_Login = CODE_INC++;

	/**
	 * Worked example: GC_Login took 0, so this is 1, GC_GetUploadURLPrefix is 2 and
	 * GC_GetAsURLPrefix is 3.
	 */
	public static final int GC_LoginActivityCreated = CODE_INC++;
	public static final int GC_GetUploadURLPrefix = CODE_INC++;
	public static final int GC_GetAsURLPrefix = CODE_INC++;

	/**
	 * Fifth initializer in textual order, so its value is 4 and GC_GetDomain below is 5.
	 */
	public static final int GC_GetORG = CODE_INC++;// 获取组织机构树

	public static final int GC_GetDomain = CODE_INC++;// 获取域名

	public static final int GC_SearchORG = CODE_INC++;// 搜索组织结构

	public static final int GC_GetAddressBooks = CODE_INC++;// 获取通讯录列表

	public static final int GC_GetWhitelist = CODE_INC++;// 获取白名单列表

	/**
	 * Value 9, right after GC_GetWhitelist at 8. The names differ only by the Local suffix, but
	 * the values are distinct, so a check for one code never matches the other.
	 */
	public static final int GC_GetWhitelistLocal = CODE_INC++;// 获取本地白名单列表

	/**
	 * Value 10, and GC_CheckWhitelistForRight below is 11. These are two separate codes, not one
	 * code with a flag.
	 */
	public static final int GC_CheckWhitelist = CODE_INC++;
	
	public static final int GC_CheckWhitelistForRight = CODE_INC++;

	public static final int GC_AddressBooksChanged = CODE_INC++;// 通讯录列表变化

	public static final int GC_GetKeyWords = CODE_INC++;// 获取关键字列表

	public static final int GC_IsInAddressBooks = CODE_INC++;// 判断某人是否在通讯录里

	public static final int GC_AddAddressBooks = CODE_INC++;// 添加到通讯录

	public static final int GC_RequestWhitelist = CODE_INC++;// 申请白名单

	/**
	 * GC_WhitelistApproved is 17 and GC_WhitelistApprove below is 18. The names differ by one
	 * letter; only the trailing comments tell the response apart from the review action.
	 */
	public static final int GC_WhitelistApproved = CODE_INC++;// 白名单申请已响应

	public static final int GC_WhitelistApprove = CODE_INC++;// 白名单申请审核操作

	public static final int GC_DeleteAddressBooks = CODE_INC++;// 从通讯录删除

	/**
	 * The avatar codes run consecutively: download 20, upload 21, group 22, big 23, group big 24.
	 */
	public static final int GC_DownloadAvatar = CODE_INC++;// 下载头像

	public static final int GC_UploadAvatar = CODE_INC++;// 上传头像

	public static final int GC_UploadGroupAvatar = CODE_INC++;// 上传群组头像

	public static final int GC_UploadBigAvatar = CODE_INC++;// 上传大头像

	public static final int GC_UploadGroupBigAvatar = CODE_INC++;// 上传群组大头像
	
	public static final int GC_CheckBulletin = CODE_INC++;// 检查公告
	
	public static final int GC_CheckNews = CODE_INC++;// 检查新闻
	
	public static final int GC_CheckSysMsg = CODE_INC++;// 检查系统消息

	/**
	 * GC_GetSign is 28 but GC_SetSign is 31, because the two message-setting codes (29 and 30) are
	 * declared between them. Get and set pairs here are not always adjacent.
	 */
	public static final int GC_GetSign = CODE_INC++;//获取签名信息
	
	public static final int GC_GetReciveMessageSetting = CODE_INC++; // 获取消息设置
	
	public static final int GC_SetReciveMessageSetting = CODE_INC++;//修改消息设置
	
	public static final int GC_SetSign = CODE_INC++;//修改签名信息

	/**
	 * First DB_-prefixed code, value 32, right after the GC_ codes 0 to 31. More DB_ codes appear
	 * far below, such as DB_ReadRecentChatById and DB_ReadMessageByDate, so the prefix does not
	 * mark one unbroken numeric range.
	 */
	public static final int DB_SaveToFolder = CODE_INC++;

	public static final int DB_ReadFolder = CODE_INC++;

	public static final int DB_DeleteFileItem = CODE_INC++;

	public static final int DB_SaveMessage = CODE_INC++;
	// 消息表字段检查
	public static final int DB_MessageColumnCheck = CODE_INC++;
	// 保存朋友圈
	public static final int DB_SaveMoments = CODE_INC++;
	// 删除朋友圈
	public static final int DB_DeleteMoments = CODE_INC++;
	// 读取朋友圈
	public static final int DB_ReadMoments = CODE_INC++;
	// 朋友圈表字段检查
	public static final int DB_MomentsTableCheck = CODE_INC++;
	// 搜索未发送的 moments
	public static final int DB_MomentsUnSend = CODE_INC++;
	/**
	 * Value 42, directly after DB_MomentsUnSend at 41. Both are separate codes from the moments
	 * save, delete and read codes 37 to 39.
	 */
	public static final int DB_FreshMomentsUnSend = CODE_INC++;
	// 保存评论
	public static final int DB_SaveComments = CODE_INC++;
	// 删除评论
	public static final int DB_DeleteComments = CODE_INC++;
	// 查询评论
	public static final int DB_ReadComments = CODE_INC++;
	// 在Chat中,Comments变化
	public static final int Comments_Change=CODE_INC++;
	// 切换Tab时,查询Comments和Favor
	public static final int Comments_Changed=CODE_INC++;

	/**
	 * Value 48. The two Comments_ codes above take 46 and 47 and sit inside the DB_ run, so
	 * DB_ReadComments (45) and this code are not consecutive.
	 */
	public static final int DB_ReadMessage = CODE_INC++;

	public static final int DB_ReadMessageByMsgId = CODE_INC++;

	public static final int DB_ReadPhotosMessage = CODE_INC++;// 读图片消息和文件消息
	public static final int DB_DeleteMessage = CODE_INC++;

	public static final int DB_DeleteRevokeMessage = CODE_INC++;

	public static final int DB_ReadLastMessage = CODE_INC++;

	public static final int DB_ReadMessageCount = CODE_INC++;

	/**
	 * DB_ReadRecentChat and DB_SaveRecentChat are not adjacent; the three whitelist-validate codes
	 * are declared between them.
	 */
	public static final int DB_ReadRecentChat = CODE_INC++;
	public static final int DB_ReadWhitelistValidate = CODE_INC++;

	public static final int DB_SaveWhitelistValidate = CODE_INC++;

	public static final int DB_DeleteWhitelistValidate = CODE_INC++;

	public static final int DB_SaveRecentChat = CODE_INC++;
	
	public static final int DB_SaveTopRecentChat = CODE_INC++;
	
	public static final int DB_CancelTopRecentChat = CODE_INC++;

	/**
	 * Sits inside the top recent-chat group of save, cancel, count and changed. Each is its own
	 * value, so a result code and a change notice are never confused numerically.
	 */
	public static final int DB_TopRecentChatCount = CODE_INC++;//置顶会话数量
	
	public static final int DB_TopRecentChatChanged = CODE_INC++;

	public static final int DB_DeleteRecentChat = CODE_INC++;

	public static final int DB_SaveUserBaseInfo = CODE_INC++;

	public static final int DB_ReadUserBaseInfo = CODE_INC++;

	public static final int DB_ReadVCard = CODE_INC++;

	public static final int DB_SaveVCard = CODE_INC++;

	public static final int DB_ReadMessageId = CODE_INC++;

	public static final int DB_SaveMessageId = CODE_INC++;

	/**
	 * AppBackground and AppForceground are consecutive values for the two directions of the app's
	 * lifecycle change. Any test for one state must name that exact code.
	 */
	public static final int AppBackground = CODE_INC++;// 应用进入后台
	public static final int AppForceground = CODE_INC++;// 应用进入前台

	public static final int HandleRecentChat = CODE_INC++;// 处理会话列表
	/**
	 * Unread-count, moment and red-dot notices each get their own value. Clearing the moment dot
	 * and clearing the comment dot are therefore distinct codes.
	 */
	public static final int UnreadMessageCountChanged = CODE_INC++;// 未读消息数量变化
	public static final int UnreadNewMonent = CODE_INC++;// 未读新的朋友圈数量变化
	public static final int ClearUnreadNewMonentDot=	CODE_INC++;//清除未读朋友圈红点
	public static final int ClearUnreadCommentDot= CODE_INC++;//清除未读回复小红点

	public static final int RecentChatChanged = CODE_INC++;// 最近聊天变化
	public static final int RecentChannelChatChanged = CODE_INC++;// 最近服务号聊天变化

	public static final int DownloadChatPhoto = CODE_INC++;// 下载图片

	public static final int DownloadChatThumbPhoto = CODE_INC++;// 下载缩略图片

	/**
	 * Progress for a download has its own code, separate from the download request above. A
	 * listener for DownloadChatPhoto does not receive percent updates unless it also checks this
	 * value.
	 */
	public static final int DownloadChatPhotoPercentChanged = CODE_INC++;

	public static final int DownloadChatThumbPhotoPercentChanged = CODE_INC++;

	public static final int UploadChatPhoto = CODE_INC++;// 上传图片

	public static final int UploadChatPhotoPercentChanged = CODE_INC++;

	public static final int DownloadChatVoice = CODE_INC++;// 下载语音

	public static final int UploadChatVoice = CODE_INC++;// 上传语音
	public static final int UploadChatVideo = CODE_INC++;// 上传视频

	public static final int UploadChatVideoPercentChanged = CODE_INC++;// 上传视频进度变化
	public static final int DownloadChatVideo = CODE_INC++;// 下载视频

	public static final int DownloadChatVideoThumb = CODE_INC++;// 下载视频封面

	/**
	 * The video and video-thumb progress codes use the PerChanged suffix where the photo codes use
	 * PercentChanged. Matching by name must use each spelling as written.
	 */
	public static final int DownloadChatVideoPerChanged = CODE_INC++;

	public static final int DownloadChatVideoThumbPerChanged = CODE_INC++;

	public static final int UploadChatFile = CODE_INC++;// 上传文件

	public static final int UploadChatFilePerChanged = CODE_INC++;

	public static final int DownloadChatFile = CODE_INC++;// 下载文件

	public static final int DownloadChatFilePerChanged = CODE_INC++;

	/**
	 * Voice playback has four state codes in order: started, errored, completed, stopped. Each is
	 * a separate value with no bit or range relation.
	 */
	public static final int VoicePlayStarted = CODE_INC++;// 语音开始播放

	public static final int VoicePlayErrored = CODE_INC++;// 语音播放出错

	public static final int VoicePlayCompletioned = CODE_INC++;// 语音播放完成

	public static final int VoicePlayStoped = CODE_INC++;// 语音播放停止
	
	//-------------------------------------IM事件--------------------------------------------------------------------
	
	public static final int IM_LoginStart = CODE_INC++;// 开始登录IM

	/**
	 * IM_LoginStart and IM_Login are separate values, so the start of a login and the login event
	 * itself can be told apart.
	 */
	public static final int IM_Login = CODE_INC++;// 登录IM

	/**
	 * Declared inside the IM block without the IM_ prefix. Its value still follows IM_Login, as
	 * position and not name decides the number.
	 */
	public static final int TOKEN_GETACCESS= CODE_INC++;
	
	public static final int IM_SendChannelId = CODE_INC++;
	
	public static final int IM_Register = CODE_INC++;// 注册IM

	public static final int IM_ReSetPwd = CODE_INC++;// 重置密码

	public static final int IM_GetRegValidateCode = CODE_INC++;// 获取验证码

	public static final int IM_Pwd_Error = CODE_INC++;// 密码错误

	public static final int IM_LoginOuted = CODE_INC++;// 登出IM

	public static final int IM_Conflict = CODE_INC++;// 冲突

	public static final int IM_StatusQuery = CODE_INC++;// 状态查询

	public static final int IM_ConnectionInterrupt = CODE_INC++;// 网络中断

	public static final int IM_ReceiveMessage = CODE_INC++;// 接收消息

	public static final int IM_SendMessageStart = CODE_INC++;
	/**
	 * IM_SendMessageStart, IM_SendMessage, IM_SendMessageSuccess, IM_MessageIsSending and
	 * IM_MessageIsSendSuccess are five distinct values. The two success-named codes are not the
	 * same code.
	 */
	public static final int IM_SendMessage = CODE_INC++;// 发送消息

	public static final int IM_SendMessageSuccess = CODE_INC++;// 发送消息成功

	public static final int IM_MessageIsSending = CODE_INC++;// 消息正在发送
	public static final int IM_MessageIsSendSuccess = CODE_INC++;// 消息发送成功

	public static final int IM_LoadVCard = CODE_INC++;// 加载vCard

	public static final int IM_LoadVCardBatStart = CODE_INC++;// 开始批量加载vCard

	/**
	 * Declared between IM_LoadVCardBatStart and IM_LoadVCardBatEnd, so the batch end code is the
	 * start code plus two, not plus one.
	 */
	public static final int CLEAR_AVATAR_CATCH = CODE_INC++;
	
	public static final int IM_LoadVCardBatEnd = CODE_INC++;// 结束批量加载vCard

	public static final int IM_SaveVCard = CODE_INC++;// 保存vCard

	public static final int IM_GetGroup = CODE_INC++;// 获取群组列表
	
	public static final int Upload_MomentPhotos = CODE_INC++;// 上传朋友圈的图片
	
	/**
	 * Moment_SendStart sits between the batch upload code and its per-photo success and failure
	 * codes, so those three are not consecutive.
	 */
	public static final int Moment_SendStart = CODE_INC++;
	
	public static final int Upload_MomentPhotoSuccess = CODE_INC++;// 批量上传单个成功
	
	public static final int Upload_MomentPhotoFail = CODE_INC++;// 批量上传单个失败
	
	
	/**
	 * Moment publishing has its own start, success and failure codes. The group variant
	 * ISSUE_SUCEED_FROMGROUP is a fourth, separate value.
	 */
	public static final int START_ISSUE_MOMENT = CODE_INC++;// 发朋友圈开始
    
	public static final int ISSUE_SUCEED = CODE_INC++;// 发朋友圈成功
	
	public static final int ISSUE_FAIL = CODE_INC++;// 发朋友圈失败

	public static final int ISSUE_SUCEED_FROMGROUP=CODE_INC++;//群组发送朋友圈
	
	
	/**
	 * Live, detail and offline moment fetches use three different codes. The comment, praise and
	 * delete operations below each take their own value as well.
	 */
	public static final int IM_GetMoments = CODE_INC++;// 获取朋友圈信息
	public static final int IM_GetMoments_Detail = CODE_INC++;// 获取朋友圈详情
	public static final int IM_GetOfflineMoments = CODE_INC++;// 获取离线朋友圈信息
	public static final int IM_PublishComment = CODE_INC++;// 发表评论
	
	public static final int IM_Praise = CODE_INC++;// 赞
	
	public static final int IM_MsgDetailInfo = CODE_INC++;// 朋友圈信息返回Json
	public static final int IM_MsgDetailInfoEnd = CODE_INC++;// 朋友圈信息取出完成
	
	public static final int IM_DeleteComment = CODE_INC++;// 删除评论操作
	public static final int IM_DeleteMoment = CODE_INC++;// 删除朋友圈操作
	public static final int IM_GetMomentsEnd = CODE_INC++;// 朋友圈操作结束
	/**
	 * The pull-down and pull-up codes use different letter case in their names. Each must be
	 * referenced exactly as declared.
	 */
	public static final int IM_GetMonentsMsg_DOWN=CODE_INC++;//朋友圈下拉
	public static final int IM_GETMONENTSMSG_UP=CODE_INC++;//朋友圈上拉
	
	public static final int IM_GetGroupMember = CODE_INC++;// 获取群组成员
	
	/**
	 * IM_GetGroupInfo and IM_GetGroupInfoEx are two codes for the same lookup. The existing
	 * comments separate the forwarding use from the plain one.
	 */
	public static final int IM_GetGroupInfo = CODE_INC++;//根据组织架构获取群成员信息
	
	public static final int IM_GetGroupInfoEx = CODE_INC++;//根据组织架构获取群成员信息，转发用
	
	public static final int IM_GetGroupType = CODE_INC++;//获取群类型
	
	public static final int IM_GetGroupMembersForDetail = CODE_INC++;//获取群组成员 ，群资料使用
	
	public static final int IM_IsSelfInGroup = CODE_INC++;//判断是否在群组中
	
	public static final int IM_CreateGroup= CODE_INC++;//创建群组
	
	public static final int IM_ChangeGroupName= CODE_INC++;//更改群组名称
	
	public static final int IM_ChangeGroupInfo = CODE_INC++;//更改群组信息
	
	public static final int IM_AddGroupMember= CODE_INC++;//添加群成员
	
	public static final int IM_DeleteGroupMember= CODE_INC++;//删除群成员
	
	public static final int IM_SetGrpManager = CODE_INC++;//设置群管理员
	
	public static final int IM_UpdateGM = CODE_INC++; //更新群成员
	
	public static final int IM_ExitGroup=CODE_INC++;//退出群组
	
	/**
	 * IM_ExitToDismissGroup and IM_DismissGroup are separate values. A handler for dismissal sees
	 * one or the other, never both under one number.
	 */
	public static final int IM_ExitToDismissGroup=CODE_INC++;//自己已退出并解散群聊
	
	public static final int IM_DismissGroup=CODE_INC++;//解散群
	
	public static final int IM_SelfKickedDiscussion=CODE_INC++;//自己已被踢出讨论组
	
	public static final int IM_SelfInvitedDiscussion=CODE_INC++;//自己被邀进入讨论组
	
	public static final int IM_GetUnreadMessages=CODE_INC++;//获取服务端未读消息
	
	public static final int IM_GetReplyListsMessages=CODE_INC++;//获取服务端已读未读回复消息
	
	public static final int IM_GetReplyGroupMessages=CODE_INC++;//获取分组成员
	
	public static final int Download_BIZ_IMAGE = CODE_INC++;// 下载应用列表底图
	
	public static final int BIZ_GetUnreadMessages = CODE_INC++;//获取服务号未读消息
	
	//------------------------------------升级---------------------------------------------------------------------
	public static final int APP_Updata = CODE_INC++;// 下载升级
	
	/**
	 * APP_Updata starts the download and APP_Updata_Handle reports completion. The two are
	 * consecutive but distinct.
	 */
	public static final int APP_Updata_Handle = CODE_INC++;// 升级完成回调
	
	/**
	 * BIZ_DownloadMeun and Service_DownloadMeun share the comment 下载资源, yet they are different
	 * values. Service_UpdateMeun follows as a third.
	 */
	public static final int BIZ_DownloadMeun = CODE_INC++;// 下载资源
	
	public static final int Service_DownloadMeun = CODE_INC++;// 下载资源
	
	public static final int Service_UpdateMeun = CODE_INC++;// 升级资源
	
	//------------------------------------固定事件---------------------------------------------------------------------
	public static final int START_WEBVIEW=CODE_INC++;//开启webview
	/**
	 * Declared under the fixed-events banner, but numbered by position like every other field.
	 * Nothing makes these values fixed across edits that insert codes above them.
	 */
	public static final int BIZ_DownloadRightImage = CODE_INC++;// 下载服务号权限图片

	public static final int APP_Download=CODE_INC++;//下载app
	public static final int BIZ_DownloadImage = CODE_INC++;//下载头像图片
	public static final int INFO_DownloadImage = CODE_INC++;//下载消息列表头像图片
	/**
     * 下载Biz底部的Barsubmenu
     */
	public static final int BIZ_DownloadItemImage = CODE_INC++;
	public static final int Recent_ContentChange=CODE_INC++;//内容变化刷新
	public static final int SendEmail_File=CODE_INC++;//发送中转文件

	public static final int DownloadEmail_File=CODE_INC++;//下载中转文件
	
	public static final int ReceiveChat_File=CODE_INC++;//接收中转文件
	
	public static final int Chang_PWD=CODE_INC++;//修改密码
	
	public static final int Result_Chang_PWD=CODE_INC++;//修改密码结果
	
	public static final int INTRANSIT_FROMSINGLE=CODE_INC++;//单聊转发
	
	public static final int INTRANSIT_FROMGROUP=CODE_INC++;//群聊转发
	 
	public static final int LARGE_INTRANSIT_FROMSINGLE=CODE_INC++;//大批量单聊转发
	
	public static final int LARGE_INTRANSIT_FROMGROUP=CODE_INC++;//大批量群聊转发
	
	public static final int APPLY_SENDINFO=CODE_INC++;//申请更多消息
	
	public static final int UPDATE_TIMESTAMP=CODE_INC++;//更新时间戳
	
	public static final int GETBIZINFO=CODE_INC++;//获取服务号信息
	
	public static final int GETNEWSORPOSTSLIST=CODE_INC++;//获取新闻或者公告列表
	
	public static final int MODIFYWHITELIST=CODE_INC++;//修改白名单
	
	public static final int IFWHITELISTOPEN=CODE_INC++;//检查白名单开关
	
	//------------------------------------发送图文消息---------------------------------------------------------------------
	public static final int SEND_PHOTO=CODE_INC++;//图文消息发送
	
	/**
	 * Paired with SEND_PHOTO just above as request and result. The result code is always the
	 * request code plus one, unless a field is inserted between them.
	 */
	public static final int RETURN_PHOTO=CODE_INC++;//图文消息返回
	
	
	//-----------------------------------参与项目------------------------------------------------------------------------
	public static final int GET_RIGHTS=CODE_INC++;//判断app权限
	//-----------------------------------体育项目------------------------------------------------------------------------
	public static final int IM_SENDSPORTMSG = CODE_INC++;//发送比赛消息
	/**
	 * Declared under the sports banner, but its name and comment describe a general send failure.
	 * Either way it is one distinct value.
	 */
	public static final int IM_SENDFAILD = CODE_INC++;//发送消息失败
	
	//-----------------------------------工作圈-------------------------------------------------
	public static final int  SELECT_PHOTO_FROMWORKCICLE = CODE_INC++;//得到从工作圈选的照片
	public static final int  SELECT_PHOTO_FROMWORKCICLECHANGE = CODE_INC++;//刷新从工作圈选的照片
	
	//-------------------------------选取分组------------------------------------------------------
	public static final int SELECT_GROUP=CODE_INC++;//选择组别
	///-------------------------------服务号改版-------------------------------------------------
	public static final int GET_SERVICENUMBER=CODE_INC++;//获取服务号
	/**
	 * Unsubscribe and subscribe are consecutive codes, in that order. The push-side counterparts
	 * below, PUSH_CHANNEL_SUBSCRIBE and PUSH_CHANNEL_UNSUBSCRIBE, are separate values in the
	 * opposite order.
	 */
	public static final int UNSUBSCRIBE_SERVICENUMBER=CODE_INC++;//取消订阅服务号
	public static final int SUBSCRIBE_SERVICENUMBER=CODE_INC++;//订阅服务号
	public static final int SEARCH_SERVICENUMBER=CODE_INC++;//搜索服务号
	public static final int GET_ALLSERVICENUMBER=CODE_INC++;//获取全部服务号
	/**
	 * Folded and expanded channel states are two codes, not one code with a boolean.
	 */
	public static final int SET_CHANNEL_FOLD=CODE_INC++;//服务号收起状态
	public static final int SET_CHANNEL_EXPEND=CODE_INC++;//服务号展开状态
	//推送接收
	public static final int PUSH_CHANNEL_UPDATEINFO=CODE_INC++;//服务号更新推送
	public static final int PUSH_CHANNEL_SUBSCRIBE =CODE_INC++;//服务号订阅推送
	public static final int PUSH_CHANNEL_UNSUBSCRIBE =CODE_INC++;//服务号取消订阅推送
	public static final int GET_SERVICENUMBER_INFO =CODE_INC++;//获取服务号详情
	
	//---------------------------------服务号改版菜单点击事件-------------------------------------------
	public static final int MENU_EVENT_CLICK=CODE_INC++;//菜单点击发送信息
	/**
	 * The menu event codes follow MENU_EVENT_CLICK in declaration order. Each menu action type is
	 * one value and carries no sub-type bits.
	 */
	public static final int MENU_EVENT_URL=CODE_INC++;//菜单链接点击
	public static final int MENU_EVENT_VIEW=CODE_INC++;//菜单跳转页面
	public static final int MENU_EVENT_QRCODE=CODE_INC++;//扫描二维码
	public static final int MENU_EVENT_SCANCODE_PUSH=CODE_INC++;//扫描二维码并且弹框提示
	public static final int MENU_EVENT_SCANCODE_WAITMSG=CODE_INC++;//扫描二维码并得到消息
	public static final int MENU_EVENT_GETTOKEN=CODE_INC++;//获取token
	public static final int MENU_EVENT_PHOTO=CODE_INC++;//弹框选择查看
	public static final int MENU_EVENT_SEND_PHOTO=CODE_INC++;//选择相册并发送图片
	public static final int MENU_EVENT_LOCATION_CURRENT=CODE_INC++;//发送当前位置
	/**
	 * STARTRECEIVEMSG sits at the end of the menu block but is numbered just like the others. Its
	 * position does not group it with the menu codes in any range check.
	 */
	public static final int STARTRECEIVEMSG=CODE_INC++;//是否开启接收推送
	//-------------------------------------定位信息---------------------------
	public static final int SEND_MY_LOCATION = CODE_INC++;// 发送自己位置信息
	/**
	 * LOCATIONRESULT and LOCATIONRESULTFORNETAPP share the comment 位置信息 but are distinct values.
	 * The suffix is the only marker of which consumer a result is for.
	 */
	public static final int LOCATIONRESULT = CODE_INC++;//位置信息
	public static final int LOCATIONRESULTFORNETAPP = CODE_INC++;//位置信息
	public static final int GETLOCATION = CODE_INC++;//开始定位
	//------------------webapp----------------------
	public static final int GETALLGROUPAPP=CODE_INC++;//获取所有群组app
	public static final int GETINSTALLEDGROUPAPP=CODE_INC++;//获取群组已安装app
	/**
	 * The webapp block has no per-field comments. Values follow GETINSTALLEDGROUPAPP one by one
	 * down to GROUP_BUTTON_INFO_UPDATE.
	 */
	public static final int CHECK_GROUP_APP_LIST = CODE_INC++;
	public static final int GET_GROUP_INFO = CODE_INC++;
	public static final int INSTALL_GROUP_APP = CODE_INC++;
	public static final int UNINSTALL_GROUP_APP = CODE_INC++;
	public static final int DO_CHECK_APP_LIST = CODE_INC++;
	public static final int GET_GROUP_APP_TOKEN = CODE_INC++;
	public static final int GROUP_APP_INSTALL = CODE_INC++;
	public static final int GROUP_APP_INFO_UPDATE = CODE_INC++;
	public static final int GROUP_BUTTON_INFO_UPDATE = CODE_INC++;
	//------------------轻应用-----------------------
	public static final int GET_LITE_APP_LIST = CODE_INC++;
	public static final int GET_LITE_APP_BANNER = CODE_INC++;
	public static final int GET_LITE_APP_TOKEN = CODE_INC++;
	
	//------------------视频会议-----------------------
	public static final int CHECK_TALK_STATE = CODE_INC++;
	/**
	 * CHECK_TALK_STATE, this special variant and CHECK_TALK_STATE_AGAIN further down are three
	 * separate codes.
	 */
	public static final int CHECK_TALK_STATE_SPECIAL = CODE_INC++;
	public static final int GET_TALKING_DETAIL = CODE_INC++;
	//获取会议初始数据
	public static final int GET_TALKING_DETAIL_INITIALDATA = CODE_INC++;
	//再次查询是否在会中
	public static final int GET_TALKING_DETAIL_CHECK = CODE_INC++;
	
	public static final int GET_TALKING_NOTICE = CODE_INC++;
	public static final int WANT_JOIN_TALKING = CODE_INC++;
	public static final int OPEN_TALKING = CODE_INC++;
	public static final int CLOSE_TALKING = CODE_INC++;
	public static final int JOIN_TALKING = CODE_INC++;
	public static final int EXIT_TALKING = CODE_INC++;
	/**
	 * The LOCAL_ exit and close codes are distinct from EXIT_TALKING and CLOSE_TALKING above.
	 */
	public static final int LOCAL_EXIT_TALKING = CODE_INC++;
	public static final int LOCAL_CLOSE_TALKING = CODE_INC++;
	
	public static final int HIDE_VIDEO = CODE_INC++;
	public static final int CHANGE_VIDEO_MODE = CODE_INC++;
	public static final int JOIN_NOTICE = CODE_INC++;
	public static final int EXIT_NOTICE = CODE_INC++;
	
	public static final int FORCE_CLOSE = CODE_INC++;
	public static final int TALKING_OFF = CODE_INC++;
	public static final int TALKING_ON = CODE_INC++;
	public static final int SHOW_AGORA_SERVICE = CODE_INC++;
	public static final int CHECK_TALK_STATE_AGAIN = CODE_INC++;
	/**
	 * PUSH_EXIT_TALKING is yet another exit code, distinct from both the plain and the LOCAL_
	 * exits.
	 */
	public static final int PUSH_EXIT_TALKING = CODE_INC++;
	public static final int FINISH_TALKING = CODE_INC++;
	public static final int USER_REJOIN = CODE_INC++;
	public static final int WITNESS_JOIN = CODE_INC++;
	public static final int WITNESS_EXIT = CODE_INC++;
	public static final int SWITCH_PC = CODE_INC++;
	public static final int DEL_USER_AVATER = CODE_INC++;
	//-----------------以下为小秘书-----------------
	public static final int PRESENCE_OF_STATUS = CODE_INC++;
	public static final int PRESENCE_NOTICE = CODE_INC++;
	public static final int GET_MESSAGES_FINISH = CODE_INC++;
	//-----------------icon动画---------------------
	public static final int CHECK_ICON_STATE = CODE_INC++;
	//------------------消息撤回---------------------
    public static final int P2P_MESSAGE_REVOKE = CODE_INC++;
    /**
     * Each revoke has a plain and a PUSH_ code, for one-to-one and for group chats, so four values
     * in all. They alternate plain, push, plain, push.
     */
    public static final int PUSH_P2P_MESSAGE_REVOKE = CODE_INC++;
    public static final int GROUP_MESSAGE_REVOKE = CODE_INC++;
    public static final int PUSH_GROUP_MESSAGE_REVOKE = CODE_INC++;
	public static final int GET_COMPOSITE_ITEM = CODE_INC++;
	public static final int GET_COMPOSITE_HEAD = CODE_INC++;
	//-----------------视频会议补充-----------------
	public static final int CHANGE_VIDEO_MODE_NOTICE = CODE_INC++;
	public static final int JOIN_EXIT_CHECK_BLUEBAR = CODE_INC++;
	/**
	 * Last of the supplementary video-conference codes. CHANGE_VIDEO_MODE_NOTICE here is separate
	 * from CHANGE_VIDEO_MODE declared in the earlier conference block.
	 */
	public static final int REMOVE_CATCH_USER = CODE_INC++;
	//-----------------小秘书增强功能---------------
    public static final int ENHANCED_SEARCH = CODE_INC++;
    public static final int ENHANCED_SEARCH_MYGROUPS = CODE_INC++;
    public static final int SEND_WEBSHARE_INFOMATION = CODE_INC++;
    public static final int CHNNEL_INIT=CODE_INC++;
	public static final int GETPORTAL = CODE_INC++;
	public static final int GETPORTALTOKEN = CODE_INC++;
	/**
	 * ADD_TOP_MESSAGE and DELETE_TOP_MESSAGE differ from ADD_TOP and DELETE_TOP further down.
	 * Those later ones also have separate _SUCCESS codes.
	 */
	public static final int ADD_TOP_MESSAGE = CODE_INC++;
	public static final int GET_TOP_MESSAGE_LIST = CODE_INC++;
	public static final int DELETE_TOP_MESSAGE = CODE_INC++;
	//---------------点击头像------------------------
	public static final int NOTIFY_CHAT_AVATAR =CODE_INC++;
	//---------------APP提醒策略---------------------
	public static final int GET_APP_TIP_STATE = CODE_INC++;
	public static final int GET_GROUPFILE_LIST=CODE_INC++;
	public static final int NOTIFY_CHAT_ADAPTER=CODE_INC++;
	public static final int DELETE_GROUPFILE=CODE_INC++;
	public static final int NOTIFY_MAIN_TAB = CODE_INC++;
	
	//-----------------分组-----------------------
    public static final int GROUP_MANAGER_CHANGED = CODE_INC++;
    /**
     * Declared under the grouping banner, but numbered by position alone, like the rest.
     */
    public static final int LITEAPP_BADGE_CHANGE = CODE_INC++;
    public static final int CHECK_MAG_IS_EXIST = CODE_INC++;
    //-----------------网络检测------------------
    public static final int IS_NOT_REFRESH = CODE_INC++;
    //-----------------重要消息---------------------------
    public static final int SHOW_IMPORT_MSG_ICON =CODE_INC++;
    //-----------------活动--------------------
    public static final int SEND_LOCATION_INFO = CODE_INC++;
    //-----------------轻应用 收到权限变化-----------------------
    public static final int REFRESH_LITE_APP_LIST = CODE_INC++;
    //-----------------检查项目 -----------------------
    public static final int REQUEST_APPROVED = CODE_INC++;
    /**
     * REQUEST_APPROVED and REQUEST_REJECTED are consecutive outcome codes. CHECK_NOTIFY follows as
     * a third value.
     */
    public static final int REQUEST_REJECTED = CODE_INC++;
    public static final int CHECK_NOTIFY = CODE_INC++;
    //----------------离线 临时群 检查列表-----------------
    public static final int GET_OFFLINE_ADD_MEMBER_CHECK_LIST = CODE_INC++;
    public static final int CHECK_RESULT_NOTIFY = CODE_INC++;


	//------------------自定义会议----------------
    public static final int WEBRTC_VA = CODE_INC++;//创建指定成员多人会议(客户端互动者)
    /**
     * The custom-meeting codes follow WEBRTC_VA in order: receiver, reject-others, then system
     * finish.
     */
    public static final int WEBRTC_VA_RECEIVE = CODE_INC++;//创建指定成员多人会议(客户端接收者)
    public static final int WEBRTC_VA_REJECTOTHERS = CODE_INC++;//创建指定成员多人会议(拒绝在线成员加入)
    public static final int WEBRTC_SYSTEM_FINISH = CODE_INC++;//客服系统服务结束
	//--------------------消息非阻塞新增消息事件通知--------------------------
	public static final int DB_ReadRecentChatById = CODE_INC++;
	/**
	 * Declared far from the early DB_ block, so it lies outside the range DB_SaveToFolder to
	 * DB_SaveMessageId.
	 */
	public static final int DB_ReadMsgUnreadCountId = CODE_INC++;
	public static final int SYNC_UNREADCOUNT = CODE_INC++;
	//-----------------------通知消息历史记录---------------------------
	public static final int SAVA_SYSTEM_NOTIFY = CODE_INC++;
	//查询所有的记录
	public static final int READ_SYSTEM_NOTIFY = CODE_INC++;
	//根据userId查询
	public static final int READ_SYSTEM_NOTIFY_BY_ID = CODE_INC++;
	//删除通知消息
	public static final int DELETE_SYSTEM_NOTIFY = CODE_INC++;
	//通知系统通知刷新页面
	public static final int NOTIFY_SYSTEMNOTIFY_LIST = CODE_INC++;
	/**
	 * Follows the system-notify codes but carries its own value. Each notify action in this block
	 * is a separate number.
	 */
	public static final int NOTIFY_UI_DELETE_ENHANCE_MESSAGE = CODE_INC++;
	public static final int SYNC_SETMSG_READED = CODE_INC++;
	//测试
	public static final int TEST_CODE = CODE_INC++;
	/**
	 * SYSTEM_NOTIFY_LIST_REFRESH and NOTIFY_SYSTEMNOTIFY_LIST are different values. Refreshing
	 * through one does not match a check for the other.
	 */
	public static final int SYSTEM_NOTIFY_LIST_REFRESH = CODE_INC++;

	//通知关闭确认页面
	public static final int NOTIFY_CLOSE_CHECK_PAGE = CODE_INC++;
	//通知关闭GroupInfo页面
	public static final int NOTIFY_CLOSE_GROUP_INFO_PAGE = CODE_INC++;
	
	public static final int CLEAR_EDITE_DRAFT = CODE_INC++;
	/**
	 * The three draft codes, clear, changed and save-transfer, are consecutive.
	 * RecentChatDraftChanged is distinct from RecentChatChanged declared much earlier.
	 */
	public static final int RecentChatDraftChanged = CODE_INC++;//草稿变化
	public static final int SAVE_TRANSFER_Draft = CODE_INC++;//保存转发消息
	
	//重置密码
	public static final int GET_RESETPWD_URL =CODE_INC++;
	//资源接口
	public static final int GC_GET_URL =CODE_INC++;
	//微工具
	public static final int GET_ORG_TOOLS_URL =CODE_INC++;
	//微阅读
	public static final int GET_ORG_READ_URL =CODE_INC++;
	//工作台微工具
	public static final int GET_WORKPLACE_TOOLS_URL =CODE_INC++;
	//工作台群动态
	public static final int GET_WORKPLACE_GROUP_URL =CODE_INC++;
	//工作台微圈
	public static final int GET_WORKPLACE_SHARING_URL =CODE_INC++;
	//转发消息
    public static final int TRANSFER_MESSAGE =CODE_INC++;
	//知得微平台
	public static final int GET_ZHIDE_URL =CODE_INC++;
	/**
	 * The codes from here to NET_WORK_TEST carry no comments. Their values are fixed only by this
	 * textual order.
	 */
	public static final int POPUPSWITCH = CODE_INC++;
	public static final int GROUPHEADER_REDMARK = CODE_INC++;
	public static final int UNREADMARKGONE = CODE_INC++;
	public static final int DOWNLOAD_GROUPFILE = CODE_INC++;
	public static final int NET_FILE_TEST = CODE_INC++;
	public static final int NET_VIDEO_TEST_TURN = CODE_INC++;
	public static final int NET_VIDEO_TEST_STUN = CODE_INC++;
	public static final int NET_WORK_TEST = CODE_INC++;

	/**
	 * The group and channel app-extension codes come in get and send pairs, in the order group
	 * get, group send, channel get, channel send.
	 */
	public static final int GET_GROUP_APP_EXT = CODE_INC++;
	public static final int SEND_APP_EXT = CODE_INC++;
	public static final int GET_CHANNEL_APP_EXT = CODE_INC++;
	public static final int SEND_CHANNEL_APP_EXT = CODE_INC++;

	/**
	 * The emotion codes separate server-side actions (list, upload, add, delete) from local ones
	 * (SAVE_DB_EMOTION, READ_DB_EMOTION, DELETE_DB_EMOTION). The _SUCCESS codes below are further
	 * distinct values.
	 */
	public static final int GET_EMOTION_LIST = CODE_INC++;
	public static final int GET_EMOTIONLIB_LIST = CODE_INC++;
	public static final int UPLOAD_EMOTION = CODE_INC++;
	public static final int ADD_EMOTION = CODE_INC++;
	public static final int DELETE_EMOTION  = CODE_INC++;
	public static final int SEND_EMOTION_MESSAGE  = CODE_INC++;
	public static final int SAVE_DB_EMOTION  = CODE_INC++;
	//读取表情数据库
	public static final int READ_DB_EMOTION  = CODE_INC++;

	public static final int DELETE_DB_EMOTION  = CODE_INC++;
	public static final int READ_EMOTION_BYICON  = CODE_INC++;
	public static final int ADD_EMOTION_SUCCESS  = CODE_INC++;
	public static final int ADD_GROUP_EMOTION_SUCCESS  = CODE_INC++;
	public static final int DELETE_EMOTION_SUCCESS  = CODE_INC++;
	public static final int READ_EMOTION_COUNT  = CODE_INC++;
	public static final int DELETE_GROUP_EMOTION_SUCCESS  = CODE_INC++;
	public static final int UPDATE_SEARCH_RESULT = CODE_INC++;
	public static final int CHECK_TIMEPSTAMP  = CODE_INC++;

	public static final int REFRESH_CHOOSE_FILE  = CODE_INC++;

	public static final int SEND_GROUP_STATUS_EXT = CODE_INC++;
	public static final int SEND_BIZ_STATUS_EXT = CODE_INC++;

	public static final int GET_REPLY_LIST = CODE_INC++;
	/**
	 * DB_ReadMessageByDate and DB_ReadFirstMessage lie well past the other message-reading DB_
	 * codes. A range check based on the early DB_ block would miss them.
	 */
	public static final int DB_ReadMessageByDate = CODE_INC++;
	public static final int DB_ReadFirstMessage = CODE_INC++;
	public static final int GET_TOP_LIST = CODE_INC++;
	public static final int ADD_TOP = CODE_INC++;
	public static final int DELETE_TOP = CODE_INC++;

	/**
	 * Success codes for ADD_TOP and DELETE_TOP. Each one is two above its request code, because
	 * ADD_TOP, DELETE_TOP and the success codes are declared as two consecutive pairs.
	 */
	public static final int ADD_TOP_SUCCESS = CODE_INC++;
	public static final int DELETE_TOP_SUCCESS = CODE_INC++;
	public static final int TopChannelRecentChatChanged = CODE_INC++;

	public static final int SELECTED_USERS = CODE_INC++;
	public static final int OTHERS_EXIT_GROUP = CODE_INC++;

	/**
	 * Appending a field after the last one in the class is the only edit that leaves every
	 * existing value unchanged. Adding it here would shift this code and the push-token code after
	 * it.
	 */
	public static final int JUMP_UNREADCHAT_ITEM = CODE_INC++;
	//-------------推送消息--------------
	public static final int IM_SendMobileToken = CODE_INC++;
}
