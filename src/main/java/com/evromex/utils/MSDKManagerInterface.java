/*
 * Contract for a login and sharing service over WeChat and QQ, with numeric codes for share kinds
 * and channels.
 */
package com.evromex.utils;

import android.content.Intent;

abstract public interface MSDKManagerInterface {

    /**
     * Each constant carries a fixed int from 0 to 3 that getValue returns; shareMessage takes an
     * int share option rather than the enum.
     */
    public enum SHARE_OPTION {
        SEND_MESSAGE(0),
        SHARE_MESSAGE(1),
        SEND_PHOTO_MESSAGE(2),
        SHARE_PHOTO_MESSAGE(3);

        private int val;

        SHARE_OPTION(int value) {
            this.val = value;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * getValue returns 1 for WECHAT and 2 for QQ.
     */
    public enum CHANNEL {
        WECHAT(1),
        QQ(2);

        private int val;

        CHANNEL(int value) {
            this.val = value;
        }

    public int getValue() {
        return val;
    }
}

boolean isPlatformAvailable(CHANNEL channel);

void loginWeChat();

void loginQQ();

void shareMessage(int shareOption, String messageTitle, String messageDescription, String messageUrl,
        String fileUrlOrPath);

void letUserLogout();

void letUserLogin();

boolean isLoggedIn();

void clearLoginFlag();

void tryMsdkAutoLogin();

void openWebSite(String url);

void sharePhotoMessageAfterPhotoSelection(Intent data);

void showMessage(String msg);

}
