/*
 * Contract for the share actions the bridge forwards; implementations receive the raw string
 * exactly as page JavaScript passed it.
 */
package com.example.bounty;

public interface JsInterface {
     void sharePictureToWechatFriend(String data);
     void sharePictureToQQFriend(String data);
     void shareTextToWechatFriend(String data);
     void shareTextToQQFriend(String data);
     void sharePictureToTimeLine(String data);
}
