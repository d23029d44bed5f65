package com.talvetix.twittershare;

public final class R { // com.talvetix.twittershare.R
   final public static class id { // com.talvetix.twittershare.R.id
      final public static int listContainer = 0x7f1101fe;
      final public static int listProgressBar = 0x7f1101fd;
      final public static int listProgressContainer = 0x7f1101fc;
      final public static int twitterWeb = 0x7f1100be;
      final public static int msg = 0x7f1100b7;
      final public static int twitterDone = 0x7f1100bf;
      final public static int butCancel = 0x7f1100bb;
      final public static int userTwit = 0x7f1100b9;
      final public static int twitterWebLayout = 0x7f1100bd;
      final public static int switchUser = 0x7f1100bc;
      final public static int tweetProgress = 0x7f1100c0;
      final public static int butPost = 0x7f1100ba;
      final public static int messageBody = 0x7f1100b8;
   }
   final public static class layout { // com.talvetix.twittershare.R.layout
      final public static int list_with_progress = 0x7f040072;
      final public static int activity_twitter_share = 0x7f04001d;
   }
   final public static class string { // com.talvetix.twittershare.R.string
      final public static int list_empty = 0x7f0a018c;
      final public static int share_twitter_sent = 0x7f0a01db;
      final public static int share_twitter_login_title = 0x7f0a01d6;
      final public static int share_twitter_posting_as = 0x7f0a01da;
      final public static int share_twitter_too_long = 0x7f0a01de;
      final public static int share_twitter_switch_user = 0x7f0a01dc;
      final public static int share_twitter_title = 0x7f0a01dd;
      final public static int share_twitter_post_button = 0x7f0a01d9;
      final public static int share_twitter_no_connection = 0x7f0a01d8;
      final public static int share_twitter_your_message = 0x7f0a01df;
   }
   final public static class style { // com.talvetix.twittershare.R.style
      final public static int DialogBaseTheme = 0x7f0d001a;
      final public static int DialogTheme = 0x7f0d00e1;
   }
}
