/*
 * Stand-in for the Facebook library's configuration (see SimpleFacebook).
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

	final String appId;
	final Permissions[] permissions;

	private SimpleFacebookConfiguration(Builder b) {
		appId = b.appId;
		permissions = b.permissions;
	}

	public static class Builder {
		private String appId;
		private Permissions[] permissions = new Permissions[0];

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		/**
		 * Ignores the namespace, which the library's builder keeps in the configuration it builds.
		 */
		public Builder setNamespace(String namespace) {
			return this;
		}

		public Builder setPermissions(Permissions[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public SimpleFacebookConfiguration build() {
			return new SimpleFacebookConfiguration(this);
		}
	}
}
