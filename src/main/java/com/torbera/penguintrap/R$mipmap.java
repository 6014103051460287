package com.torbera.penguintrap;

public final class R$mipmap {
    /**
     * Decoded as the large icon of invite notifications.
     */
    public static final int app_icon = 2131361792;
    public static final int app_icon_round = 2131361793;
    public static final int ic_launcher_background = 2131361794;
    public static final int ic_launcher_foreground = 2131361795;
}
