package com.daldevik.adrock.ui;

/**
 * The opt-in screen's look: ARGB colours and what it shows.
 */
public final class OptInDialogOptions {
	private final boolean showDescription;
	private final boolean showLogo;
	private final int headerColor;
	private final int footerColor;
	private final int primaryColor;
	private final int secondaryColor;
	private final int accentColor;

	public OptInDialogOptions(boolean showDescription, boolean showLogo, int headerColor, int footerColor,
			int primaryColor, int secondaryColor, int accentColor) {
		this.showDescription = showDescription;
		this.showLogo = showLogo;
		this.headerColor = headerColor;
		this.footerColor = footerColor;
		this.primaryColor = primaryColor;
		this.secondaryColor = secondaryColor;
		this.accentColor = accentColor;
	}

	public boolean isShowDescription() {
		return showDescription;
	}

	public boolean isShowLogo() {
		return showLogo;
	}

	public int getHeaderColor() {
		return headerColor;
	}

	public int getFooterColor() {
		return footerColor;
	}

	public int getPrimaryColor() {
		return primaryColor;
	}

	public int getSecondaryColor() {
		return secondaryColor;
	}

	public int getAccentColor() {
		return accentColor;
	}
}
