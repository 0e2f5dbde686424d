package com.elnobex.Leo.magalhaes;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Every builder passed here gets PREFER_ARGB_8888; nothing else changes.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
