package com.draratro.snei.np.android.sso.share.body;

import com.draratro.snei.np.android.sso.share.net.http.HttpContent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * {@code byte[]} をコンテンツボディとして使用するクラス.
 * コンストラクタに渡された {@code byte[]} の複製をボディとして使用する。
 * @hide
 */
public class ByteArrayContent extends HttpContent {
    private final byte[] bytes;

    /**
     * コンストラクタ。<br>
     * ボディは渡された {@code bytes} の複製とするので、呼び出し元で配列を変更してもボディには影響しない。<br>
     * @param bytes コンテンツボディにあたる {@code byte[]}
     */
    public ByteArrayContent(final byte[] bytes) {
        // Copying here means later changes to the caller's array never reach the body. A null
        // array throws at construction.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public InputStream getContent() {
        // Each call returns a fresh stream over the same bytes, so the body can be read more than
        // once.
        return new ByteArrayInputStream(this.bytes);
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        out.write(this.bytes);
        // Flushes but does not close; the stream stays owned by the caller.
        out.flush();
    }
}
