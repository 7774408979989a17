/*
 * Value object for a download's byte counts: total, downloaded, validated and extracted. Only the
 * downloaded count has a setter; override copies all four counts into another instance, replacing
 * any whose argument is non-null. equals and hashCode cover all four counts.
 */
package com.belrerel.android.momentum.library.operation;

public class DownloadProgress {
		
		private long _totalBytes = 0;
		private long _bytesDownloaded = 0;
		private long _bytesValidated = 0;
		private long _bytesExtracted = 0;
		
		public DownloadProgress(long totalBytes) {
			_totalBytes = totalBytes;
		}
		
		protected void setBytesDownloaded(long bytesDownloaded) {
			this._bytesDownloaded = bytesDownloaded;
		}
		
		public long getTotalBytes() {
			return _totalBytes;
		}
		
		public long getBytesDownloaded() {
			return _bytesDownloaded;
		}
		
		public long getBytesValidated() {
			return _bytesValidated;
		}
		
		public long getBytesExtracted() {
			return _bytesExtracted;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Each long is folded to an int by XORing its high 32 bits into its low 32 bits, then
			// mixed in with the prime 31.
			result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
			result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
			result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
			result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Requires an exact class match, so a subclass instance never equals a plain
			// DownloadProgress even when the counts agree.
			if (getClass() != obj.getClass()) {
				return false;
			}
			DownloadProgress other = (DownloadProgress) obj;
			if (_bytesDownloaded != other._bytesDownloaded) {
				return false;
			}
			if (_bytesExtracted != other._bytesExtracted) {
				return false;
			}
			if (_bytesValidated != other._bytesValidated) {
				return false;
			}
			if (_totalBytes != other._totalBytes) {
				return false;
			}
			return true;
		}

		/**
		 * Writes into newProgress, not into this object. Example: if this holds total 1000 and
		 * downloaded 200, override(p, null, 500L, null, null) gives p a total of 1000, downloaded
		 * 500, and this object's validated and extracted counts.
		 */
		protected void override(DownloadProgress newProgress,
				Long totalBytes, Long downloaded, Long extracted, Long validated) {
			
			newProgress._totalBytes = totalBytes != null ? totalBytes : _totalBytes;
			newProgress._bytesDownloaded = downloaded != null ? downloaded : _bytesDownloaded;
			newProgress._bytesValidated = validated != null ? validated : _bytesValidated;
			newProgress._bytesExtracted = extracted != null ? extracted : _bytesExtracted;
		}
		
	}
