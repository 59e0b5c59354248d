/*
 * Draws a radar chart: concentric polygon rings, one spoke per data point, and a filled data
 * polygon with dots at its vertices. setConfig parses a JSON string for colours, fill alpha and
 * the values list, and the number of values sets the number of corners. onSizeChanged sets the
 * radius and centre. onDraw runs drawPolygon first because it computes mAngle, which drawLines and
 * drawRegion then read.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.tencent.grobot_hippy.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.grobot_hippy.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class XYRadarChart extends View implements HippyViewBase {

    /**
     * 主画笔
     */
    private Paint mMainPaint;

    /**
     * 中心渐变画笔
     */
    private Paint mGradientPaint;

    /**
     * 数据顶点画笔
     */
    private Paint mVertexPaint;
    /**
     * True only after a vertex colour parsed successfully; drawRegion then draws the dots with
     * mVertexPaint instead of mDataPaint.
     */
    private boolean mVertexColorSet;

    /**
     * 数据区域画笔
     */
    private Paint mDataPaint;

    /**
     * 数据区域透明度
     */
    private int mContentAlpha = 0x66;

    /**
     * 半径
     */
    private float mRadius;

    /**
     * 中心坐标
     */
    private int mCenterX, mCenterY;

    /**
     * 数据个数
     */
    private int mPointCount;

    /**
     * 网格角度
     */
    private float mAngle;

    /**
     * 数据集合
     */
    private List<Double> mDataList;

    public XYRadarChart(Context context) {
        this(context, null);
    }


    public XYRadarChart(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the paints and the list exist before any setter or draw
     * runs.
     */
    public XYRadarChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Draws a disc at the centre with radius mCenterX/2, blurred by the same radius.
     */
    private void drawGradient(Canvas canvas) {
        canvas.save();
        canvas.translate(mCenterX,mCenterY);
        mGradientPaint.setMaskFilter(new BlurMaskFilter(mCenterX/2, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(0,0,mCenterX/2,mGradientPaint);
        canvas.restore();
    }

    /**
     * One spoke per point from the centre to the outer ring. Angles run clockwise from straight up
     * (x uses sin, y uses minus cos), using mAngle from drawPolygon.
     */
    private void drawLines(Canvas canvas) {
        Path path = new Path();
        for (int i = 0; i < mPointCount; i++) {
            path.reset();
            path.moveTo(mCenterX, mCenterY);
            float x = (float) (mCenterX + mRadius * Math.sin(mAngle * i));
            float y = (float) (mCenterY - mRadius * Math.cos(mAngle * i));
            path.lineTo(x, y);
            canvas.drawPath(path, mMainPaint);
        }
    }

    private void drawPolygon(Canvas canvas) {
        // Example: 5 points give 2π/5 = 72° between corners. With radius 200 the ring step is
        // 200/4 = 50, so the rings have radii 0, 50, 100, 150 and 200, and the first ring
        // collapses to the centre.
        mAngle = (float) (Math.PI * 2 / mPointCount);
        float r = mRadius / (mPointCount - 1);
        Path path = new Path();
        for (int i = 0; i < mPointCount; i++) {
            float currentRadius = r * i;
            path.reset();
            for (int j = 0; j < mPointCount; j++) {
                if (j == 0) {
                    // Corner 0 is straight above the centre, the same point sin(0) and cos(0)
                    // would give.
                    path.moveTo(mCenterX, mCenterY - currentRadius);
                } else {
                    float x = (float) (mCenterX + currentRadius * Math.sin(mAngle * j));
                    float y = (float) (mCenterY - currentRadius * Math.cos(mAngle * j));
                    path.lineTo(x, y);
                }
            }
            path.close();
            canvas.drawPath(path, mMainPaint);
        }
    }

    private void drawRegion(Canvas canvas) {
        // Vertex dots are drawn opaque, in the vertex colour once one is set. The outline and fill are
        // then drawn at mContentAlpha.
        mDataPaint.setAlpha(255);
        Path path = new Path();
        for (int i = 0; i < mPointCount; i++) {
            // setConfig replaces mDataList and mPointCount together, so index i is always within
            // the list.
            double percent = mDataList.get(i);
            // Values above 1 are capped so a point never goes past the outer ring. Example: radius
            // 200, 4 points, value 0.5 at i=1 (90°) puts the vertex 100 px right of the centre.
            if (percent > 1) {
                percent = 1;
            }
            double r = mRadius * percent;
            float x = (float) (mCenterX + r * Math.sin(mAngle * i));
            float y = (float) (mCenterY - r * Math.cos(mAngle * i));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            canvas.drawCircle(x, y, 5, mVertexColorSet ? mVertexPaint : mDataPaint);
        }
        path.close();
        // The outline and the fill use the same paint and alpha. The style ends as FILL, which the
        // next draw's dots rely on.
        mDataPaint.setStyle(Paint.Style.STROKE);
        mDataPaint.setAlpha(mContentAlpha);
        canvas.drawPath(path, mDataPaint);
        mDataPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mDataPaint);
    }

    /**
     * Colours stay at the Paint default until setConfig supplies them.
     */
    private void init() {
        mDataList = new ArrayList<>();
        mMainPaint = new Paint();
        mMainPaint.setAntiAlias(true);
        // Grid rings and spokes use a 3 px stroke.
        mMainPaint.setStrokeWidth(3);
        mMainPaint.setStyle(Paint.Style.STROKE);

        mGradientPaint = new Paint();
        mGradientPaint.setAntiAlias(true);
        mGradientPaint.setStyle(Paint.Style.FILL);

        mVertexPaint = new Paint();
        mVertexPaint.setAntiAlias(true);
        mVertexPaint.setStyle(Paint.Style.FILL);

        mDataPaint = new Paint();
        mDataPaint.setAntiAlias(true);
        mDataPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 设置主体颜色
     */
    private void setContentColor(String color) {
        setPaintColor(mDataPaint, color);
    }

    /**
     * 设置中心渐变色
     */
    private void setGradientColor(String color) {
        setPaintColor(mGradientPaint, color);
    }

    /**
     * 设置网格线颜色
     */
    private void setLineColor(String color) {
        setPaintColor(mMainPaint, color);
    }

    /**
     * 设置多边形个数
     */
    private void setPointCount(int pointCount) {
        // Called only from setConfig, right after mDataList is replaced, so the two stay the same
        // size.
        this.mPointCount = pointCount;
    }

    /**
     * 设置顶点颜色
     */
    private void setVertexColor(String color) {
        if (setPaintColor(mVertexPaint, color)) {
            mVertexColorSet = true;
        }
    }

    /**
     * A colour that parseColor rejects is printed and leaves the paint as it was; false then.
     */
    private boolean setPaintColor(Paint paint, String color) {
        try {
            paint.setColor(Color.parseColor(color));
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPolygon(canvas);
        drawLines(canvas);
        drawRegion(canvas);
    }

    /**
     * 控件大小改变
     */

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: w 400 and h 300 give radius 150 and centre (200, 160). The centre is pushed 10
        // px down, and the radius uses integer division.
        mRadius = Math.min(w, h) / 2;
        mCenterX = w / 2;
        mCenterY = h / 2 + 10;
        postInvalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setConfig(String jData) {
        // An empty or null config changes nothing.
        if (TextUtils.isEmpty(jData)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jData);
            // A key that is absent or empty leaves the current colour in place.
            String bgGradientColor = jsonObject.optString("bgGradientColor");
            if (!TextUtils.isEmpty(bgGradientColor)) {
                setGradientColor(bgGradientColor);
            }
            String bgLineColor = jsonObject.optString("bgLineColor");
            if (!TextUtils.isEmpty(bgLineColor)) {
                setLineColor(bgLineColor);
            }
            String contentColor = jsonObject.optString("contentColor");
            if (!TextUtils.isEmpty(contentColor)) {
                setContentColor(contentColor);
            }
            // optInt returns 0 when the key is missing or not a number, so 0 keeps the current
            // value (default 0x66).
            int contentAlpha = jsonObject.optInt("contentAlpha");
            if (contentAlpha > 0) {
                mContentAlpha = contentAlpha;
            }
            String vertexColor = jsonObject.optString("vertexColor");
            if (!TextUtils.isEmpty(vertexColor)) {
                setVertexColor(vertexColor);
            }
            // getString throws if "values" is missing. The colours and alpha set above have then
            // already been applied.
            String values = jsonObject.getString("values");
            TLog.d("XYRadarChat", "values = " + values);
            if (!TextUtils.isEmpty(values)) {
                // Brackets are stripped and the text split on commas. Example: "[0.8,0.5,1.2]"
                // gives 3 points, and 1.2 is capped at draw time.
                values = values.replace("[", "");
                values = values.replace("]", "");
                if (!TextUtils.isEmpty(values)) {
                    String temp[] = values.split(",");
                    if (temp != null && temp.length > 0) {
                        List<Double> parsed = new ArrayList<>();
                        for (int i = 0; i < temp.length; i++) {
                            parsed.add(Double.parseDouble(temp[i]));
                        }
                        // The list and the point count are replaced together and a redraw is
                        // queued.
                        mDataList.clear();
                        mDataList.addAll(parsed);
                        setPointCount(temp.length);
                        postInvalidate();
                    }
                }
            }
        } catch (Exception e) {
            // Bad numbers end up here and are only printed; a bad number leaves the points as
            // they were.
            e.printStackTrace();
        }
    }

    /**
     * No native gesture dispatcher; the chart does not handle touches.
     */
    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher nativeGestureDispatcher) {

    }
}
