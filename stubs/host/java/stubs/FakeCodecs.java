// Stand-in for the device's video and audio decoders (fake H.264 and AAC codecs) and its real-time audio output.
package stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public class FakeCodecs {
  /** Per audio track, the System.nanoTime at which the audio written so far ends. */
  private static final Map<AudioTrack, long[]> AUDIO_END = Collections.synchronizedMap(new WeakHashMap<>());
  private static final ShadowAudioTrack.OnAudioDataWrittenListener PACE = FakeCodecs::pace;

  /** Registers both decoders in the current sandbox; call before building a player. */
  public static void register() {
    // Robolectric's audio track counts written frames as played, so ExoPlayer's position (taken
    // from the audio) would run ahead of the clock; writes wait instead, as on a device.
    ShadowAudioTrack.removeAudioDataListener(PACE);
    ShadowAudioTrack.addAudioDataListener(PACE);
    // Video frames pass through; nothing renders them without a surface.
    add("fake.avc", MediaFormat.MIMETYPE_VIDEO_AVC, (in, out) -> out.put(in));
    add("fake.aac", MediaFormat.MIMETYPE_AUDIO_AAC, new Aac());
    MediaCodecUtil.clearDecoderInfoCache();
  }

  private static void add(String name, String mime, ShadowMediaCodec.CodecConfig.Codec codec) {
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, mime);
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
    if (mime.startsWith("video/")) {
      caps.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
    }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build());
    ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(150_000, 150_000, codec));
  }

  private static void pace(AudioTrack track, byte[] data, AudioFormat format) {
    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
    long now = System.nanoTime();
    long[] end = AUDIO_END.computeIfAbsent(track, t -> new long[] {now});
    // After a pause or an underrun the track restarts from now instead of catching up.
    end[0] = Math.max(end[0], now)
        + data.length * 1_000_000_000L / ((long) format.getSampleRate() * format.getFrameSizeInBytes());
    long waitMs = (end[0] - now) / 1_000_000 - 100;
    if (waitMs > 0) {
      try {
        Thread.sleep(waitMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Turns each AAC-LC frame into its 1024 samples of 16-bit silence, so audio time advances. */
  private static class Aac implements ShadowMediaCodec.CodecConfig.Codec {
    private int channels = 2;

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
      channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
      if (!in.hasRemaining()) return;
      in.position(in.limit());
      out.put(new byte[1024 * channels * 2]);
    }
  }
}
