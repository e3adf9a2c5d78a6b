package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * 元素升高 Provider
 */
public class ElevationOverlayProvider {
	/**
	 * 2% of 255 is 5.1, which rounds to 5. This is the alpha of the accent layer.
	 */
	private static final int OVERLAY_ALPHA = (int) Math.round(255 * 0.02);

	/** 覆盖颜色 */
	private final int elevationOverlayColor;
	/** 强调覆盖颜色 */
	private final int elevationOverlayAccentColor;
	/** 主题表面颜色 */
	private final int surfaceColor;
	/** 屏幕密度 */
	private final float displayDensity;
	/** 是否启用升高覆盖 */
	private final boolean elevationOverlayEnabled;

	/**
	 * Disabled and transparent are passed as the fallbacks for theme attributes.
	 */
	public ElevationOverlayProvider(Context context) {
		this(
				MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
				MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT),
				MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, Color.TRANSPARENT),
				MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT),
				context.getResources().getDisplayMetrics().density);
	}

	public ElevationOverlayProvider(
			boolean elevationOverlayEnabled,
			@androidx.annotation.ColorInt int elevationOverlayColor,
			@androidx.annotation.ColorInt int elevationOverlayAccentColor,
			@androidx.annotation.ColorInt int surfaceColor,
			float displayDensity) {
		this.elevationOverlayEnabled = elevationOverlayEnabled;
		this.elevationOverlayColor = elevationOverlayColor;
		this.elevationOverlayAccentColor = elevationOverlayAccentColor;
		this.surfaceColor = surfaceColor;
		this.displayDensity = displayDensity;
	}

	/**
	 * The alpha of the given color is ignored. surfaceColor itself is compared exactly as stored.
	 */
	private boolean isThemeSurfaceColor(int color) {
		return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
	}

	/**
	 * 计算覆盖的 alpha 透明度
	 * @param elevation 元素升高
	 * @return 覆盖的 alpha
	 */
	public float calculateOverlayAlpha(@androidx.annotation.Dimension(unit = androidx.annotation.Dimension.DP) float elevation) {
		// 密度或升高不大于0则无覆盖
		if (displayDensity <= 0 || elevation <= 0) {
			return 0f;
		}

		// Elevation is divided by density before the curve. For example, 8 at density 2 gives 4,
		// then 4.5 * ln(5) + 2 is about 9.24%, which is returned as 0.0924.
		elevation /= displayDensity;
		float alphaPercent = 4.5f * (float) Math.log1p(elevation) + 2;
		// Capped at 1 so the result stays a valid alpha fraction.
		return Math.min(alphaPercent / 100, 1f);
	}

	/**
	 * 将背景颜色 和 升高覆盖 进行合成 得到 最终的 ElevationOverlay 颜色
	 * 有强调颜色时 再叠加一层半透明的强调颜色
	 *
	 * @param backgroundColor 背景颜色（底层 颜色背景）
	 * @param elevation 升高值
	 * @return 得到 最终的 ElevationOverlay 颜色
	 */
	public int compositeOverlay(
			@androidx.annotation.ColorInt int backgroundColor,
			@androidx.annotation.Dimension(unit = androidx.annotation.Dimension.DP) float elevation) {
		float alpha = calculateOverlayAlpha(elevation);
		int backgroundAlpha = Color.alpha(backgroundColor);

		// The overlay is blended against an opaque background. The original alpha is put back at
		// the end.
		int opaqueBackgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
		// The accent layer is skipped when alpha is zero or the accent color is transparent.
		int compositeOverlayColor = MaterialColors.layer(opaqueBackgroundColor, elevationOverlayColor, alpha);

		// 当有 设置 强调颜色 时
		if (alpha > 0 && elevationOverlayAccentColor != Color.TRANSPARENT) {
			// 为覆盖层 添加另一个 半透明色
			compositeOverlayColor = MaterialColors.layer(compositeOverlayColor,
					ColorUtils.setAlphaComponent(elevationOverlayAccentColor, OVERLAY_ALPHA));
		}

		return ColorUtils.setAlphaComponent(compositeOverlayColor, backgroundAlpha);
	}

	/**
	 * 对颜色进行 合成 得到 最终的 ElevationOverlay 颜色
	 * 仅当启用覆盖 且指定的颜色 是主题的 表面颜色
	 *
	 * @param backgroundColor 背景颜色（底层背景的颜色）
	 * @param elevation 升高值
	 * @return 合成之后的 ElevationOverlay 颜色
	 */
	public int compositeOverlayIfNeeded(
			@androidx.annotation.ColorInt int backgroundColor,
			@androidx.annotation.Dimension(unit = androidx.annotation.Dimension.DP) float elevation) {
		// Only the theme surface color is tinted. Any other color comes back unchanged.
		if (elevationOverlayEnabled && isThemeSurfaceColor(backgroundColor)) {
			return compositeOverlay(backgroundColor, elevation);
		}
		return backgroundColor;
	}

	/**
	 * 将 表面颜色 和 升高 进行合成 得到 最终的 ElevationOverlay 颜色
	 *
	 * @param elevation 升高值
	 * @return 合成之后的 ElevationOverlay 颜色
	 */
	public int compositeOverlayWithThemeSurfaceColor(@androidx.annotation.Dimension(unit = androidx.annotation.Dimension.DP) float elevation) {
		// Still subject to the enabled flag: when the overlay is disabled, the surface color is
		// returned as is.
		return compositeOverlayIfNeeded(surfaceColor, elevation);
	}

	public boolean isThemeElevationOverlayEnabled() {
		return elevationOverlayEnabled;
	}
}
