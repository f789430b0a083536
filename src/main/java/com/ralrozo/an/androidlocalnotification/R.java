package com.ralrozo.an.androidlocalnotification;

public final class R
{
    private R()
    {
    }

    public static final class drawable
    {
        public static final int game_notification = 0x7f050013;
        public static final int life_notification = 0x7f050017;

        private drawable()
        {
        }
    }

    public static final class raw
    {
        public static final int life_notification = 0x7f0a0000;

        private raw()
        {
        }
    }
}
