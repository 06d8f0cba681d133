package com.Ixririx.mustafa;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("UnusedDeclaration")
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(GlideBuilder builder) {
		// Decoded images use full 32-bit colour.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
