package com.talvolin.reheaded.client.gui;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.client.render.HeadItemPreviewRenderer;
import com.talvolin.reheaded.client.rotator.HeadOrientationSummary;
import com.talvolin.reheaded.client.rotator.HeadRotationState;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class HeadBrowserScreen extends Screen {
	private Button openSourceLinkButton;

	private String statusText = "Loading Minecraft-Heads API...";
	private String rotatorStatusText = "";
	private int rotatorRequestToken;
	private boolean loadingPage;
	private boolean loadingSelection;
	private boolean rotatingHead;

	private HeadCatalogPage currentPage = new HeadCatalogPage(0, 0, 0, 1, java.util.List.of());
	private HeadEntry selectedEntry;
	private HeadSelectionData customUsernameSelection;

	private boolean playerLookupSelected;
	private HeadSelectionData rotatedSelection;
	private HeadSelectionData rotatorSourceSelection = ReheadedClient.lastRotatorSourceSelection();
	private HeadRotationState rotatorState = HeadRotationState.DEFAULT;

	private ItemStack previewStack = ItemStack.EMPTY;
	private ItemStack rotatedPreviewStack = ItemStack.EMPTY;
	private ItemStack queuedRotatorPreviewStack = ItemStack.EMPTY;

	private HeadItemPreviewRenderer mainItemPreviewRenderer;
	/**
	 * This relies on rotatorSourceSelection being initialised above it; Java field initialisers
	 * run in source order.
	 */
	private String rotatorSourceName = rotatorSourceSelection == null ? "" : rotatorSourceSelection.displayName();
	private boolean rotatorSourceLoading;

	private void rotateCurrentHead() {
		HeadSelectionData selection = currentRotatorSource();
		if (selection == null || !selection.usesTextureValue()) {
			this.rotatorStatusText = this.rotatorSourceMessage();
			this.updateControls();
			return;
		}

		// The current rotated preview is kept before it is cleared, so the next transition can
		// start from it rather than from an empty stack.
		this.queuedRotatorPreviewStack = this.rotatedPreviewStack.copy();
		// Passing false leaves previewStack unchanged, so the main preview keeps its old stack
		// while the new rotation builds.
		this.clearRotatedSelection(false);
		ReheadedClient.HEAD_ROTATOR.invalidate(selection, this.rotatorState);
		this.refreshRotatorPreview(false);
	}

	private void refreshRotatorPreview(boolean resetRotation) {
		// Each call takes a new token, so a rotation that finishes after a newer request, or after
		// the early return below, is ignored at the token check.
		final int token = ++this.rotatorRequestToken;
		// This is cleared first and set again only when an async request is actually sent, so the
		// early returns never leave it stuck on.
		this.rotatingHead = false;
		HeadSelectionData selection = currentRotatorSource();
		if (selection == null || !selection.usesTextureValue()) {
			this.rotatedSelection = null;
			this.rotatedPreviewStack = ItemStack.EMPTY;
			this.queuedRotatorPreviewStack = ItemStack.EMPTY;
			this.rotatorStatusText = this.rotatorSourceMessage();
			this.resetRotatorPreviewAnimation();
			this.updateControls();
			return;
		}

		// An identity rotation needs no request: the source head is previewed as is, and
		// rotatedSelection stays null.
		if (this.rotatorState.isIdentity()) {
			this.rotatedSelection = null;
			this.rotatedPreviewStack = this.createPreviewStack(selection);
			this.startRotatorPreviewTransition(this.takeQueuedRotatorPreviewStack(), this.rotatedPreviewStack);
			this.rotatorStatusText = (resetRotation ? "Preview matches the selected head. " : "No extra rotation was needed. ")
				+ HeadOrientationSummary.describe(this.rotatorState);
			this.updateControls();
			return;
		}

		this.rotatingHead = true;
		this.rotatorStatusText = (resetRotation ? "Updating rotated preview. " : "Building the rotated version. ")
			+ HeadOrientationSummary.describe(this.rotatorState);
		this.updateControls();

		// The result is applied through Minecraft.execute, so every field written in the callback
		// changes on the client thread and not on the thread that completes the future.
		ReheadedClient.HEAD_ROTATOR.rotate(selection, this.rotatorState).whenComplete((result, throwable) -> Minecraft.getInstance().execute(() -> {
			// A stale token means a newer refresh owns the preview, so this result must not
			// overwrite it.
			if (token != this.rotatorRequestToken) {
				return;
			}

			this.rotatingHead = false;
			// A thrown error, a null result and a result without a rotated selection all take the
			// same path and clear every rotator preview stack.
			if (throwable != null || result == null || result.rotatedSelection() == null) {
				this.rotatedSelection = null;
				this.rotatedPreviewStack = ItemStack.EMPTY;
				this.queuedRotatorPreviewStack = ItemStack.EMPTY;
				this.rotatorStatusText = this.friendlyRotatorError(throwable);
				this.resetRotatorPreviewAnimation();
				this.updateControls();
				return;
			}

			// On success the rotated head becomes the main preview, so the player lookup stops
			// counting as selected.
			this.playerLookupSelected = false;
			this.rotatedSelection = result.rotatedSelection();
			this.rotatedPreviewStack = this.createPreviewStack(result.rotatedSelection());
			this.startRotatorPreviewTransition(this.takeQueuedRotatorPreviewStack(), this.rotatedPreviewStack);
			this.previewStack = this.rotatedPreviewStack;
			this.statusText = "";
			this.rotatorStatusText = (resetRotation ? "Preview ready. " : "Rotated preview ready. ")
				+ HeadOrientationSummary.describe(this.rotatorState);
			this.updateControls();
		}));
	}

	private void clearRotatedSelection(boolean reapplySelectedEntry) {
		this.rotatedSelection = null;
		this.rotatedPreviewStack = ItemStack.EMPTY;
		this.clearRotatorPreviewTransition();
		if (!reapplySelectedEntry) {
			return;
		}

		// The custom player head is used only while the lookup is selected and has loaded;
		// otherwise this falls back to the selected catalog entry, which may be null.
		HeadSelectionData selection = this.playerLookupSelected && this.customUsernameSelection != null
			? this.customUsernameSelection
			: this.selectionForEntry(this.selectedEntry);
		this.previewStack = this.createPreviewStack(selection);
	}

	/**
	 * Order matters: a loaded source keeps any existing status, then loading wins, then a leftover
	 * status, then a load failure for a named source. Because this reads rotatorStatusText,
	 * assigning its result back to that field keeps a non-blank status as it is.
	 */
	private String rotatorSourceMessage() {
		if (this.rotatorSourceSelection != null) {
			return this.rotatorStatusText.isBlank() ? "Ready to rotate the selected head." : this.rotatorStatusText;
		}
		if (this.rotatorSourceLoading) {
			return "Loading the selected head for the rotator...";
		}
		if (!this.rotatorStatusText.isBlank()) {
			return this.rotatorStatusText;
		}
		if (!this.rotatorSourceName.isBlank()) {
			return "Couldn't load that head for the rotator.";
		}
		return "Select a head or player name to start rotating.";
	}

	/**
	 * The cause chain is walked outward. The first non-blank message that contains a known phrase
	 * decides the text, and the phrases are checked in this order. A message containing both
	 * "download" and "decode" reads as a download problem.
	 */
	private String friendlyRotatorError(Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			String message = current.getMessage();
			if (message != null && !message.isBlank()) {
				String trimmed = message.trim();
				if (trimmed.contains("usable skin URL")) {
					return "That head does not have usable skin data yet.";
				}
				if (trimmed.contains("download")) {
					return "Couldn't load the selected head skin right now.";
				}
				if (trimmed.contains("unsupported skin")) {
					return "That head uses a skin format the rotator can't handle yet.";
				}
				if (trimmed.contains("decode")) {
					return "The selected head skin could not be read.";
				}
				if (trimmed.contains("encode")) {
					return "The rotated head preview could not be created.";
				}
			}
			current = current.getCause();
		}
		return "Couldn't rotate that head right now.";
	}

	private void renderResults(GuiGraphicsExtractor guiGraphics, Layout layout, int mouseX, int mouseY) {
		java.util.List<HeadEntry> visibleEntries = visibleEntries();
		ResultListArea resultArea = resultListArea(layout);
		int rowX = resultArea.x();
		int firstRowY = resultArea.y();
		int rowWidth = resultArea.rowWidth();
		int hoveredRow = this.rowIndexAt(mouseX, mouseY);
		String paginationInfo = "Page " + (this.currentPage.pageNumber() + 1) + " of " + this.currentPage.totalPages();
		drawSnappedString(guiGraphics, "Heads Catalog", layout.resultsX() + 10, layout.resultsY() + 7, 0xFFF4E2B7);
		drawSnappedString(
			guiGraphics,
			paginationInfo,
			layout.resultsX() + layout.resultsWidth() - 10 - this.font.width(paginationInfo),
			layout.resultsY() + 7,
			0xFF91A0AA
		);
		guiGraphics.fill(layout.resultsX() + 10, layout.resultsY() + 18, layout.resultsX() + layout.resultsWidth() - 10, layout.resultsY() + 19, 0x243F5361);

		for (int index = 0; index < visibleEntries.size(); index++) {
			HeadEntry entry = visibleEntries.get(index);
			int rowY = resultArea.rowY(index);
			boolean hovered = index == hoveredRow;
			// The player lookup row highlights only from playerLookupSelected. Catalog rows
			// highlight only while the lookup is not selected, so at most one kind is shown as
			// selected.
			boolean selected = this.isPlayerLookupEntry(entry) ? this.playerLookupSelected : sameEntry(entry, this.selectedEntry) && !this.playerLookupSelected;
			int rowFill = index % 2 == 0 ? 0x34232F39 : 0x40202A34;
			if (selected && hovered) {
				rowFill = 0xA3567084;
			} else if (selected) {
				rowFill = 0x8C50677B;
			} else if (hovered) {
				rowFill = 0x6642525F;
			}

			// Rows are 16 pixels tall on a 17 pixel stride (see rowY), which leaves a 1 pixel gap
			// between them.
			guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + 16, rowFill);
			if (hovered) {
				guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + 1, 0x24EEDAA6);
				guiGraphics.fill(rowX, rowY + 15, rowX + rowWidth, rowY + 16, 0x1F2A3B48);
			}
			if (selected) {
				guiGraphics.fill(rowX, rowY, rowX + 2, rowY + 16, 0xFF78ACD6);
			}

			String code = layout.showResultCodes() && !entry.visibleCode().isBlank() ? entry.visibleCode() : "";
			// The code column is capped at 36 pixels. The label keeps at least 36 pixels. For
			// example, rowWidth 200 and codeWidth 30 give 200 - 14 - 32 = 154.
			int codeWidth = code.isBlank() ? 0 : Math.min(36, this.font.width(code));
			drawSnappedString(
				guiGraphics,
				this.truncateToWidth(this.resultRowLabel(entry), Math.max(36, rowWidth - 14 - (codeWidth == 0 ? 0 : codeWidth + 2))),
				rowX + 8,
				rowY + 4,
				0xFFF4F1E6
			);
			if (!code.isBlank()) {
				// The code is cut to 8 characters and right-aligned, 7 pixels from the row's right
				// edge.
				drawSnappedString(guiGraphics, truncate(code, 8), rowX + rowWidth - codeWidth - 7, rowY + 4, 0xFF91A0AA);
			}
		}

		// The empty message is held back while a page loads, so it does not flash before results
		// arrive.
		if (visibleEntries.isEmpty() && !this.loadingPage) {
			String emptyMessage = this.isWaitingForInitialCustomHeadSnapshot()
				? "Preparing custom-head catalog..."
				: "No heads for this filter. Try Category: All.";
			drawSnappedString(guiGraphics, emptyMessage, rowX, firstRowY + 4, 0xFFB8C3CC);
		}

		int navRowY = resultsNavRowY(layout);
		guiGraphics.fill(layout.resultsX() + 10, navRowY - 5, layout.resultsX() + layout.resultsWidth() - 10, navRowY - 4, 0x243F5361);
		this.renderScrollBar(guiGraphics, layout);
	}

	private void renderPreview(GuiGraphicsExtractor guiGraphics, Layout layout) {
		HeadSelectionData selection = this.activeSelection();
		PreviewPaneMetrics preview = previewPaneMetrics(layout);
		int previewCardX = preview.previewCardX();
		int previewCardY = preview.previewCardY();
		int previewCardWidth = preview.previewCardWidth();
		int previewCardHeight = preview.previewCardHeight();
		int detailCardX = preview.detailCardX();
		int detailCardY = preview.detailCardY();
		int detailCardWidth = preview.detailCardWidth();
		int detailCardHeight = preview.detailCardHeight();
		int headBoxSize = preview.previewBoxSize();
		int headBoxX = preview.previewBoxX();
		int headBoxY = preview.previewBoxY();
		int detailTextWidth = preview.detailTextWidth();
		int detailTextX = preview.detailTextX();
		int detailY = preview.detailTextY();
		int detailBottom = preview.detailContentBottom();

		String previewHeading = this.hasActiveRotatedSelection() ? "Rotated Head" : (this.playerLookupSelected ? "Custom Player" : "Selected Head");
		drawSnappedString(guiGraphics, previewHeading, layout.previewX() + 10, layout.previewY() + 7, 0xFFF4E2B7);
		this.drawSubtleCard(guiGraphics, previewCardX, previewCardY, previewCardWidth, previewCardHeight, 0xE41D2A35, 0xD3151D26);
		drawSnappedString(guiGraphics, "Preview", previewCardX + 10, previewCardY + 7, 0xFFD1DCE5);
		this.drawSubtleCard(guiGraphics, headBoxX, headBoxY, headBoxSize, headBoxSize, 0xD417222C, 0xC5101820);
		boolean drewMainItemPreview = false;
		// If the item renderer is skipped or returns false, the stack is drawn below through the
		// rotator path with neutral offsets and full scale.
		if (!this.loadingSelection && !this.previewStack.isEmpty()) {
			drewMainItemPreview = this.mainItemPreviewRenderer().render(guiGraphics, this.previewStack, headBoxX, headBoxY, headBoxSize);
		}

		if (this.loadingSelection) {
			drawSnappedString(guiGraphics, "Loading display...", headBoxX + 8, headBoxY + Math.max(26, headBoxSize / 2), 0xFFB8C3CC);
		} else if (!drewMainItemPreview) {
			if (this.previewStack.isEmpty()) {
				drawSnappedString(guiGraphics, this.previewFallbackText(), headBoxX + 8, headBoxY + Math.max(26, headBoxSize / 2), 0xFFB8C3CC);
			} else {
				this.renderRotatorPreviewStack(guiGraphics, this.previewStack, headBoxX, headBoxY, headBoxSize, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F);
			}
		}

		this.drawSubtleCard(guiGraphics, detailCardX, detailCardY, detailCardWidth, detailCardHeight, 0xD417222C, 0xC5101820);

		boolean previewingSelectedPlayer = this.activeSelectionUsesPlayerDetails();
		HeadEntry activeCatalogEntry = this.activeCatalogEntry();
		String detailsHeading = previewingSelectedPlayer ? "Player Details" : "Head Details";

		this.renderUsernameLookupCard(guiGraphics, layout);
		// The button is hidden every frame. It is shown again only when a source URL is drawn and
		// the button fits.
		if (this.openSourceLinkButton != null) {
			this.openSourceLinkButton.visible = false;
			this.openSourceLinkButton.active = false;
		}

		drawSnappedString(guiGraphics, detailsHeading, detailCardX + 10, detailCardY + 7, 0xFFD1DCE5);

		if (selection == null) {
			drawSnappedString(guiGraphics, Component.translatable("screen.reheaded.no_selection"), detailTextX, detailY, 0xFFB8C3CC);
			return;
		}

		detailY = this.drawDetailLine(guiGraphics, selection.displayName(), detailTextX, detailY, 0xFFF4E2B7, detailTextWidth, detailBottom, 1.0F);
		detailY += 2;
		if (!previewingSelectedPlayer && !selection.selectorTitle().isBlank()) {
			detailY = this.drawDetailPair(guiGraphics, "ID", selection.selectorTitle(), detailTextX, detailY, 0xFFB8C3CC, 0xFFD1DCE5, detailTextWidth, detailBottom, 1.0F);
		}

		if (previewingSelectedPlayer) {
			String selectedUsername = this.activePlayerUsernameLabel();
			if (!selectedUsername.isBlank()) {
				detailY = this.drawDetailPair(guiGraphics, "Username", selectedUsername, detailTextX, detailY, 0xFFB8C3CC, 0xFFD1DCE5, detailTextWidth, detailBottom, 1.0F);
			}
		} else {
			detailY = this.drawDetailPair(guiGraphics, "Category", selection.categoryLabel(), detailTextX, detailY, 0xFFB8C3CC, 0xFFD1DCE5, detailTextWidth, detailBottom, 1.0F);
		}
		if (!previewingSelectedPlayer) {
			String tagsLabel = this.catalogHeadTagsLabel(activeCatalogEntry);
			if (!tagsLabel.isBlank()) {
				detailY = this.drawDetailPair(guiGraphics, "Tags", tagsLabel, detailTextX, detailY, 0xFFB8C3CC, 0xFFD1DCE5, detailTextWidth, detailBottom, 1.0F);
			}
		}

		// A separator is drawn only if at least 10 pixels remain, and it advances detailY by 10.
		if (detailY <= detailBottom - 10) {
			int dividerY = detailY + 3;
			this.drawSectionSeparator(guiGraphics, detailTextX, dividerY, detailTextWidth);
			detailY = dividerY + 7;
		}
		if (this.hasActiveRotatedSelection() && !this.rotatorSourceName.isBlank()) {
			detailY = this.drawDetailPair(guiGraphics, "Source", this.rotatorSourceName, detailTextX, detailY, 0xFFB8C3CC, 0xFFD1DCE5, detailTextWidth, detailBottom, 1.0F);
		}
		if (!previewingSelectedPlayer && activeCatalogEntry != null && activeCatalogEntry.sourceUrl() != null && !activeCatalogEntry.sourceUrl().isBlank()) {
			int sourceHeaderY = detailY;
			drawSnappedString(guiGraphics, "Source Page", detailTextX, sourceHeaderY, 0xFFB8C3CC);
			if (this.openSourceLinkButton != null) {
				int labelWidth = this.font.width("Source Page");
				int buttonWidth = this.sourceOpenButtonWidth();
				int inset = this.scaledLayoutValue(layout, 14, 10);
				int buttonMinX = detailTextX + labelWidth + 2;
				int buttonMaxX = detailCardX + detailCardWidth - buttonWidth - inset;
				// Given this check, the min below always resolves to buttonMinX, so the button
				// sits right after the label.
				if (buttonMaxX >= buttonMinX) {
					// This centres the 20 pixel button on the text line. For example, lineHeight 9
					// gives 9 / 2 = 4 by integer division, so buttonY = header - 6.
					int buttonY = Math.round(sourceHeaderY + this.font.lineHeight / 2 - 10.0F);
					this.openSourceLinkButton.setX(Math.min(buttonMaxX, buttonMinX));
					this.openSourceLinkButton.setY(buttonY);
					this.openSourceLinkButton.setWidth(buttonWidth);
					this.openSourceLinkButton.setHeight(20);
					this.openSourceLinkButton.visible = true;
					this.openSourceLinkButton.active = true;
				}
			}
			detailY = this.drawWrappedUrlLine(guiGraphics, activeCatalogEntry.sourceUrl(), detailTextX, sourceHeaderY + this.font.lineHeight + 2, 0xFF8FC5F5, detailTextWidth, detailBottom, 1.0F);
		}

		if (detailY <= detailBottom - 10) {
			int dividerY = detailY + 3;
			this.drawSectionSeparator(guiGraphics, detailTextX, dividerY, detailTextWidth);
			detailY = dividerY + 7;
		}

		int statusCardY = detailY;
		int statusInnerX = detailTextX + 8;
		int statusInnerY = detailY + this.font.lineHeight + 8;
		int statusInnerWidth = detailTextWidth - 16;
		float statusScale = 1.0F;
		// With lineHeight 9 and scale 1 this is max(18, 14), so the step is 18.
		int lineStep = Math.max(18, Math.round((this.font.lineHeight + 5) * statusScale));
		// Wrapping uses the unscaled width, with the scale kept at 0.6 or more and the result at
		// 24 pixels or more.
		int wrappedWidth = Math.max(24, Math.round(statusInnerWidth / Math.max(0.6F, statusScale)));
		List<net.minecraft.util.FormattedCharSequence> statusLines = this.cachedWrappedDetailLines(this.selectionStateLabel(), wrappedWidth, statusScale);
		int statusLineCount = Math.max(1, statusLines.size());
		// For example, lineHeight 9 and two lines give 17 + 2 * 18 + 6 = 59. The minimum is 40.
		int desiredStatusHeight = Math.max(40, (statusInnerY - statusCardY) + statusLineCount * lineStep + 6);
		// The card is clamped to the space left. Below 30 pixels, the status is drawn as a plain
		// line.
		int statusCardHeight = Math.min(desiredStatusHeight, detailBottom - statusCardY);
		if (statusCardHeight >= 30) {
			this.drawSubtleCard(guiGraphics, detailTextX, statusCardY, detailTextWidth, statusCardHeight, 0x7E1D2A1D, 0x65202B1E);
			drawSnappedString(guiGraphics, "Status", detailTextX + 8, statusCardY + 5, 0xFFB8C3CC);
			this.drawDetailLine(guiGraphics, this.selectionStateLabel(), statusInnerX, statusInnerY, this.selectionStateColor(), statusInnerWidth, statusCardY + statusCardHeight - 6, statusScale);
		} else {
			this.drawDetailLine(guiGraphics, this.selectionStateLabel(), detailTextX, detailY, this.selectionStateColor(), detailTextWidth, detailBottom, statusScale);
		}
	}

	private record Layout(
		int panelX,
		int panelY,
		int panelWidth,
		int panelHeight,
		int searchRowY,
		int buttonRowY,
		int resultsX,
		int resultsY,
		int resultsWidth,
		int resultsHeight,
		int previewX,
		int previewY,
		int previewWidth,
		int previewHeight,
		int usernameRowY,
		int actionRowY,
		int footerY,
		boolean stackPreviewDetails,
		boolean showResultCodes
	) {
	}

	private record PreviewPaneMetrics(
		int previewCardX,
		int previewCardY,
		int previewCardWidth,
		int previewCardHeight,
		int previewBoxX,
		int previewBoxY,
		int previewBoxSize,
		int detailCardX,
		int detailCardY,
		int detailCardWidth,
		int detailCardHeight,
		int detailTextX,
		int detailTextY,
		int detailTextWidth,
		int detailContentBottom,
		int actionCardX,
		int actionCardY,
		int actionCardWidth,
		int actionCardHeight,
		int usernameInputX,
		int usernameInputY,
		int usernameInputWidth,
		int usernameButtonX,
		int usernameButtonY,
		int usernameButtonWidth
	) {
	}

	private record ResultListArea(int x, int y, int width, int height, int rowWidth) {
		/**
		 * The 17 pixel stride must match the 16 pixel row fill in renderResults.
		 */
		private int rowY(int index) {
			return this.y + index * 17;
		}
	}
}
