package com.talvolin.reheaded.network;

import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.gameplay.HeadTransformationSettings;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client request for the selected head. The server answers with a selector book, or with the head
 * item for a creative player. The selection and the transformation settings travel as plain
 * fields; the server rebuilds both records, so the selection is normalized again on its side.
 */
public record RequestSelectedHeadPayload(
        String internalId,
        String displayName,
        String visibleCode,
        String textureValue,
        String categoryId,
        String playerUsername,
        String rotatedSkinBase64,
        String sourceUrl,
        String tagSummary,
        String transitionModeId,
        boolean placedHeadAnimationEnabled,
        boolean placedHeadParticlesEnabled,
        boolean placedHeadSoundEnabled,
        boolean thrownHeadAnimationEnabled,
        boolean thrownHeadParticlesEnabled,
        boolean thrownHeadSoundEnabled
) implements CustomPacketPayload {
    // The serverbound custom payload cap is 32767 bytes. Texture and skin are base64, one byte
    // per character; the other text fields fit even at three bytes per character:
    // 3 * 1264 + 8192 + 20000, plus 30 length bytes and 6 flags, is at most 32020 bytes.
    private static final int MAX_ID_LENGTH = 256;
    private static final int MAX_NAME_LENGTH = 256;
    private static final int MAX_VISIBLE_CODE_LENGTH = 64;
    private static final int MAX_TEXTURE_LENGTH = 8192;
    private static final int MAX_CATEGORY_ID_LENGTH = 64;
    private static final int MAX_USERNAME_LENGTH = 16;
    private static final int MAX_SKIN_LENGTH = 20000;
    private static final int MAX_SOURCE_URL_LENGTH = 320;
    private static final int MAX_TAG_SUMMARY_LENGTH = 256;
    private static final int MAX_TRANSITION_MODE_LENGTH = 32;
    public static final Type<RequestSelectedHeadPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("reheaded", "request_selected_head"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSelectedHeadPayload> STREAM_CODEC = CustomPacketPayload.codec(RequestSelectedHeadPayload::encode, RequestSelectedHeadPayload::decode);

    /**
     * Null strings become "" and all strings are trimmed.
     */
    public RequestSelectedHeadPayload {
        internalId = normalize(internalId);
        displayName = normalize(displayName);
        visibleCode = normalize(visibleCode);
        textureValue = normalize(textureValue);
        categoryId = normalize(categoryId);
        playerUsername = normalize(playerUsername);
        rotatedSkinBase64 = normalize(rotatedSkinBase64);
        sourceUrl = normalize(sourceUrl);
        tagSummary = normalize(tagSummary);
        transitionModeId = normalize(transitionModeId);
    }

    /**
     * The transition mode travels as its serialized name ("animated" or "instant_pop").
     */
    public RequestSelectedHeadPayload(HeadSelectionData selection, HeadTransformationSettings settings) {
        this(
                selection.internalId(),
                selection.displayName(),
                selection.visibleCode(),
                selection.textureValue(),
                selection.categoryId(),
                selection.playerUsername(),
                selection.rotatedSkinBase64(),
                selection.sourceUrl(),
                selection.tagSummary(),
                settings.transitionMode().serializedName(),
                settings.placedHeadAnimationEnabled(),
                settings.placedHeadParticlesEnabled(),
                settings.placedHeadSoundEnabled(),
                settings.thrownHeadAnimationEnabled(),
                settings.thrownHeadParticlesEnabled(),
                settings.thrownHeadSoundEnabled()
        );
    }

    public Type<RequestSelectedHeadPayload> type() {
        return TYPE;
    }

    public HeadSelectionData toSelectionData() {
        return new HeadSelectionData(
                this.internalId,
                this.displayName,
                this.visibleCode,
                this.textureValue,
                this.categoryId,
                this.playerUsername,
                this.rotatedSkinBase64,
                this.sourceUrl,
                this.tagSummary
        );
    }

    /**
     * An unknown mode id gives a null mode, which HeadTransformationSettings turns into ANIMATED.
     */
    public HeadTransformationSettings toTransformationSettings() {
        return new HeadTransformationSettings(
                parseTransitionMode(this.transitionModeId),
                this.placedHeadAnimationEnabled,
                this.placedHeadParticlesEnabled,
                this.placedHeadSoundEnabled,
                this.thrownHeadAnimationEnabled,
                this.thrownHeadParticlesEnabled,
                this.thrownHeadSoundEnabled
        );
    }

    /**
     * Order must match decode exactly. writeUtf rejects a string longer than its limit, so an
     * oversized selection cannot be sent.
     */
    private static void encode(RequestSelectedHeadPayload payload, RegistryFriendlyByteBuf buf) {
        buf.writeUtf(payload.internalId, MAX_ID_LENGTH);
        buf.writeUtf(payload.displayName, MAX_NAME_LENGTH);
        buf.writeUtf(payload.visibleCode, MAX_VISIBLE_CODE_LENGTH);
        buf.writeUtf(payload.textureValue, MAX_TEXTURE_LENGTH);
        buf.writeUtf(payload.categoryId, MAX_CATEGORY_ID_LENGTH);
        buf.writeUtf(payload.playerUsername, MAX_USERNAME_LENGTH);
        buf.writeUtf(payload.rotatedSkinBase64, MAX_SKIN_LENGTH);
        buf.writeUtf(payload.sourceUrl, MAX_SOURCE_URL_LENGTH);
        buf.writeUtf(payload.tagSummary, MAX_TAG_SUMMARY_LENGTH);
        buf.writeUtf(payload.transitionModeId, MAX_TRANSITION_MODE_LENGTH);
        buf.writeBoolean(payload.placedHeadAnimationEnabled);
        buf.writeBoolean(payload.placedHeadParticlesEnabled);
        buf.writeBoolean(payload.placedHeadSoundEnabled);
        buf.writeBoolean(payload.thrownHeadAnimationEnabled);
        buf.writeBoolean(payload.thrownHeadParticlesEnabled);
        buf.writeBoolean(payload.thrownHeadSoundEnabled);
    }

    private static RequestSelectedHeadPayload decode(RegistryFriendlyByteBuf buf) {
        return new RequestSelectedHeadPayload(
                buf.readUtf(MAX_ID_LENGTH),
                buf.readUtf(MAX_NAME_LENGTH),
                buf.readUtf(MAX_VISIBLE_CODE_LENGTH),
                buf.readUtf(MAX_TEXTURE_LENGTH),
                buf.readUtf(MAX_CATEGORY_ID_LENGTH),
                buf.readUtf(MAX_USERNAME_LENGTH),
                buf.readUtf(MAX_SKIN_LENGTH),
                buf.readUtf(MAX_SOURCE_URL_LENGTH),
                buf.readUtf(MAX_TAG_SUMMARY_LENGTH),
                buf.readUtf(MAX_TRANSITION_MODE_LENGTH),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean(),
                buf.readBoolean()
        );
    }

    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "").trim();
    }

    /**
     * Matches the serialized name ignoring case, the same loop SelectorBookFactory uses.
     */
    private static ReheadedAnimationSettings.PreviewTransitionMode parseTransitionMode(String id) {
        String normalizedId = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (ReheadedAnimationSettings.PreviewTransitionMode mode : ReheadedAnimationSettings.PreviewTransitionMode.values()) {
            if (mode.serializedName().equals(normalizedId)) {
                return mode;
            }
        }
        return null;
    }
}
