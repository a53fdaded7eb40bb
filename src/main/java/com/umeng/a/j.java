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
        /**
         * The default makes both checks always true. Subclasses override one or both.
         */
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
         * a is 90,000 ms and b is 86,400,000 ms.
         */
        private static long a = 90 * 1000;  // 90 secs
        private static long b = 24 * 60 * 60 * 1000;  // 24hours

        private q d;
        private long c;

        public e(q info, long interval)
        {
            this.d = info;
            a(interval);
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            // forceUpdate is ignored. This is true once at least c ms have passed since d.c.
            return (curr - d.c) >= this.c;
        }

        // Falls back to the minimum interval when out of range
        public void a(long interval)
        {
            // For example, 60,000 becomes 90,000 and 3,600,000 is kept. 172,800,000 (48 h) also
            // becomes 90,000, not 24 h.
            if (interval >= a && interval <= b)
                this.c = interval;
            else
                this.c = a;
        }

        public long b()
        {
            return c;
        }

        /**
         * Checks only the lower bound, so values above 24 h pass here even though the setter would
         * replace them.
         */
        public static boolean a(int interval)
        {
            return interval >= a;
        }
    }

    public static class f extends h
    {
        private long a = 24 * 60 * 60 * 1000;  // 24hours
        private q b;

        public f(q info)
        {
            this.b = info;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - b.c) >= this.a;
        }
    }

    public static class i extends h
    {
        private Context a = null;

        public i(Context context)
        {
            this.a = context;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            // forceUpdate is ignored.
            return com.umeng.a.e.k(a);
        }
    }

    public static class b extends h
    {
        private q b;
        private com.umeng.analytics.e.b a;

        public b(q info, com.umeng.analytics.e.b config)
        {
            this.b = info;
            this.a = config;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - b.c) >= a.b();
        }

        @Override
        public boolean a()
        {
            return a.d();
        }
    }

    public static class c extends h
    {
        private long b = 0;
        private long a;

        public c(int interval) {
            this.a = interval;
            // The timer starts at construction.
            b = System.currentTimeMillis();
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            return System.currentTimeMillis() - b >= a;
        }

        /**
         * This is the complement of a(boolean) at the same instant: true only while still inside
         * the interval.
         */
        @Override
        public boolean a()
        {
            return System.currentTimeMillis() - b < a;
        }
    }

    public static class j_2 extends h
    {
        /**
         * 3 h is 10,800,000 ms.
         */
        private final long a = 3 * 60 * 60 * 1000;  // 3hours
        private q b;

        public j_2(q info)
        {
            this.b = info;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - b.c) >= this.a;
        }
    }

    public static class a_2 extends h
    {
        /**
         * 15 s is 15,000 ms.
         */
        private final long a = 15 * 1000;  // 15 secs
        private q b;

        public a_2(q info)
        {
            this.b = info;
        }

        @Override
        public boolean a(boolean forceUpdate)
        {
            long curr = System.currentTimeMillis();
            return (curr - b.c) >= this.a;
        }
    }

    // Whether the given type is one of the supported values
    public static boolean a(int type)
    {
        // Accepts 0 through 6 and 8. The value 7 and anything else gives false.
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
