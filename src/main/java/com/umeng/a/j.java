/*
 * Defines trigger policies that answer whether to fire now. h is the base, and each subclass
 * overrides a(boolean) with its own test, mostly the time passed since info.c compared with a
 * fixed or configured interval. a() is a second yes/no check that returns true unless b or c
 * override it. The static a(int) accepts only the eight listed type codes: 0 to 6 and 8.
 */
package com.umeng.a;

import android.content.Context;

import com.umeng.analytics.d.q;

public class j {
    public static final int a = 0;
    public static final int b = 1;
    static final int c = 2;
    static final int d = 3;
    public static final int e_4 = 4;
    public static final int f = 5;
    public static final int g = 6;
    public static final int h = 8;


    // Base trigger: fires by default
    public static class h
    {
        public boolean a(boolean forceUpdate)
        {
            return true;
        }

        public boolean a()
        {
            return true;
        }
    }

    public static class g extends h
    {
        @Override
        public boolean a(boolean forceUpdate)
        {
            return true;
        }
    }

    public static class d extends h
    {
        @Override
        public boolean a(boolean forceUpdate)
        {
            // Fires only when the caller forces it.
            return forceUpdate;
        }
    }

    public static class e extends h
    {
        /**
         * MIN_INTERVAL is 90,000 ms and MAX_INTERVAL is 86,400,000 ms.
         */
        private static long MIN_INTERVAL = 90 * 1000;  // 90 secs
        private static long MAX_INTERVAL = 24 * 60 * 60 * 1000;  // 24hours

        private q info;
        /**
         * Always between MIN_INTERVAL and MAX_INTERVAL, because the constructor sets it through
         * a(long).
         */
        private long interval;

        public e(q info, long interval)
        {
            this.info = info;
            a(interval);
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            // Example: with interval 90,000 and info.c set 60,000 ms ago, 60,000 < 90,000, so it
            // does not fire; 30,000 ms later it does.
            long curr = System.currentTimeMillis();
            // forceUpdate is ignored. This is true once at least interval ms have passed since
            // info.c.
            return (curr - info.c) >= this.interval;
        }

        // Falls back to the minimum interval when out of range
        public void a(long interval)
        {
            // Both ends are inclusive: 30,000 falls back to 90,000, 3,600,000 is kept, 86,400,000
            // is kept and 86,400,001 falls back.
            if (interval >= MIN_INTERVAL && interval <= MAX_INTERVAL)
                this.interval = interval;
            else
                this.interval = MIN_INTERVAL;
        }

        public long b()
        {
            return interval;
        }

        /**
         * Checks only the lower bound, so an int above MAX_INTERVAL passes here even though
         * a(long) would replace it with MIN_INTERVAL.
         */
        public static boolean a(int interval)
        {
            return interval >= MIN_INTERVAL;
        }
    }

    public static class f extends h
    {
        /**
         * Fixed at 86,400,000 ms with no setter.
         */
        private long interval = 24 * 60 * 60 * 1000;  // 24hours
        private q info;

        public f(q info)
        {
            this.info = info;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - info.c) >= this.interval;
        }
    }

    public static class i extends h
    {
        private Context context = null;

        public i(Context context)
        {
            this.context = context;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            // The decision comes wholly from e.k with the stored context; forceUpdate is ignored.
            return com.umeng.a.e.k(context);
        }
    }

    public static class b extends h
    {
        private q info;
        private com.umeng.analytics.e.b config;

        public b(q info, com.umeng.analytics.e.b config)
        {
            this.info = info;
            this.config = config;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            // config.b() is read on every call, so the wait follows whatever value config returns
            // at that moment.
            return (curr - info.c) >= config.b();
        }

        @Override
        public boolean a()
        {
            return config.d();
        }
    }

    public static class c extends h
    {
        private long startTime = 0;
        private long interval;

        /**
         * The clock starts at construction rather than at info.c, so each new instance restarts
         * the wait.
         */
        public c(int interval) {
            this.interval = interval;
            startTime = System.currentTimeMillis();
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            return System.currentTimeMillis() - startTime >= interval;
        }

        @Override
        public boolean a()
        {
            // The opposite of a(boolean) at the same instant. Example: with interval 10,000, 4,000
            // ms after construction a() is true and a(false) is false.
            return System.currentTimeMillis() - startTime < interval;
        }
    }

    public static class j_2 extends h
    {
        /**
         * A fixed 10,800,000 ms wait since info.c, with no way to change it.
         */
        private final long interval = 3 * 60 * 60 * 1000;  // 3hours
        private q info;

        public j_2(q info)
        {
            this.info = info;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - info.c) >= this.interval;
        }
    }

    public static class a_2 extends h
    {
        /**
         * A fixed 15,000 ms wait since info.c, the shortest of the fixed waits here.
         */
        private final long interval = 15 * 1000;  // 15 secs
        private q info;

        public a_2(q info)
        {
            this.info = info;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - info.c) >= this.interval;
        }
    }

    // Whether the given type is one of the supported values
    public static boolean a(int type)
    {
        // Any code not listed, such as 7 or a negative value, falls through and stays false.
        boolean valid = false;
        switch (type)
        {
            case a:
            case b:
            case c:
            case d:
            case e_4:
            case f:
            case g:
            case h:
                valid = true;
                break;
        }
        return valid;
    }
}
