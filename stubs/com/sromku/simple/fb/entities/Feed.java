/*
 * Stand-in for the Facebook library's feed post (see SimpleFacebook).
 */
package com.sromku.simple.fb.entities;

/**
 * Setters fill one shared Feed, which every build call returns.
 */
public class Feed {

	private String name, caption, description, picture, link;

	public static class Builder {
		private final Feed feed = new Feed();

		public Builder setName(String name) {
			feed.name = name;
			return this;
		}

		public Builder setCaption(String caption) {
			feed.caption = caption;
			return this;
		}

		public Builder setDescription(String description) {
			feed.description = description;
			return this;
		}

		public Builder setPicture(String picture) {
			feed.picture = picture;
			return this;
		}

		public Builder setLink(String link) {
			feed.link = link;
			return this;
		}

		public Feed build() {
			return feed;
		}
	}
}
