/*
 * Multipart upload body that reports progress: writeTo wraps the target stream in
 * ProgressOutputStream, which forwards every write and then passes the running byte total to the
 * listener on the writing thread.
 */
package com.ralvono.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public final class ProgressMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;
	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public final static class ProgressOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long bytesWritten;
		public ProgressOutputStream(final OutputStream outputStream,
				final ProgressListener listener) {
			super(outputStream);
			this.listener = listener;
			bytesWritten = 0;
		}

		/**
		 * Overridden so each chunk reaches out in one call and the listener fires once per chunk;
		 * for example, writes of 4096 and then 1000 bytes report 4096, then 5096.
		 */
		@Override
		public final void write(final byte[] buffer, final int offset,
				final int length) throws IOException {
			out.write(buffer, offset, length);
			bytesWritten += length;
			listener.onProgress(bytesWritten);
		}

		@Override
		public final void write(final int oneByte) throws IOException {
			out.write(oneByte);
			bytesWritten++;
			listener.onProgress(bytesWritten);
		}
	}

	public interface ProgressListener {
		void onProgress(long bytesWritten);
	}

	@Override
	public final void writeTo(final OutputStream outputStream)
			throws IOException {
		// A new stream is made on each call, so the byte count restarts at zero for every writeTo.
		super.writeTo(new ProgressOutputStream(outputStream, listener));
	}
}
