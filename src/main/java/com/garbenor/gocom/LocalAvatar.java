/*
 * Maps local avatar type codes 1 to 8 to drawable resources, with a fallback for any other code.
 */
package com.garbenor.gocom;

public class LocalAvatar {
	public static final int GROUP = 1;
	public static final int DISCUSSION = 2;
	public static final int BULLETIN = 3;
	public static final int NEWS = 4;
	public static final int EMAIL = 5;
	public static final int SYSTEM_MSG = 6;
	public static final int GROUP_DISMISS = 7;
	public static final int VALIDATE = 8;
	
	/**
	 * For example, 4 gives avatar_news, while 0 or 9 match no constant and give avatar_user.
	 */
	public static int getLocalAvatarResId(int localAvatar){
		return localAvatar == GROUP?R.drawable.avatar_group:
				localAvatar == DISCUSSION?R.drawable.avatar_discussion:
				localAvatar == BULLETIN?R.drawable.avatar_notice:
				localAvatar == NEWS?R.drawable.avatar_news:
				localAvatar == EMAIL?R.drawable.avatar_mail:
				localAvatar == SYSTEM_MSG?R.drawable.avatar_system_notice:
				localAvatar == GROUP_DISMISS?R.drawable.avatar_group_dismiss:
				localAvatar == VALIDATE? R.drawable.avatar_validate:
			R.drawable.avatar_user;
	}
}
