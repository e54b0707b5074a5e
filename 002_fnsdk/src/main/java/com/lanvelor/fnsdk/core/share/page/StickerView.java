/*
 * A sticker view that draws one bitmap through a Matrix and lets the user drag it, rotate and
 * scale it from its bottom-right handle, delete it from its top-left handle, or tap a switch icon,
 * each gated by an enable flag. Every gesture posts a step onto the shared transform, after which
 * applyOperation remaps five tracked points (four corners plus centre) into currentPoints. Hit
 * testing, icon placement, border drawing and the public getters all read those mapped points. The
 * first onDraw reads the view size and places the sticker near the middle, so translation bounds
 * only apply after layout.
 */
package com.lanvelor.fnsdk.core.share.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * 贴纸控件
 *
 */
public class StickerView extends View {

	/**
	 * Source file path, or null when built from a Bitmap; returned by getImgPath.
	 */
	private String imagePath;
	
	private Bitmap bitmap;
	private Bitmap deleteBitmap;
	private Bitmap controlBitmap;
	
	private int baseWidth, baseHeight;
	private int deleteWidth, deleteHeight;
	private int controlWidth, controlHeight;
	
	/**
	 * Untransformed points as x,y pairs: 0-1 top-left, 2-3 top-right, 4-5 bottom-right, 6-7
	 * bottom-left, 8-9 centre.
	 */
	private float[] originalPoints;
	/**
	 * The same five points mapped through transform, recomputed after every operation and read by
	 * hit tests and drawing.
	 */
	private float[] currentPoints;
	
	private Matrix transform;
	
	private Paint bitmapPaint;
	private Paint borderPaint;
	
	private Point lastTouch;
	/**
	 * center holds the proposed centre during a drag; location keeps the last centre that passed
	 * the bounds check, so a rejected move rolls back to it.
	 */
	private Point center;
	private Point location;
	
	/**
	 * initialDegree is the angle of the bottom-right corner from the centre at creation;
	 * lastDegree is the angle already applied, so each rotate step posts only the difference.
	 */
	private float initialDegree;
	private float lastDegree;
	private float currentDegree;
	private float transX, transY;
	private float scale;
	
	/**
	 * Cached from getWidth/getHeight in onDraw; zero before the first draw, which makes
	 * translateTo reject any move until then.
	 */
	private int viewWidth, viewHeight;
	
	public static final int OPER_DEFAULT = -1;
	public static final int OPER_TRANSLATE = 0;
	public static final int OPER_SCALE = 1;
	public static final int OPER_ROTATE = 2;
	public static final int OPER_SELECTED = 3;
	/**
	 * Operation chosen on the previous event; a drag becomes a translation only if the prior event
	 * left this at OPER_SELECTED.
	 */
	public int lastOper = OPER_SELECTED;

	private boolean selected = true;
	private boolean active = true;
	/**
	 * Cleared by the first onDraw once the initial position has been applied.
	 */
	private boolean needsPlacement = true;
	private boolean rotateEnabled = false;
	private boolean scaleEnabled = false;
	private boolean transEnabled = true;
	private boolean deleteEnabled = false;
	private boolean changeEnabled = false;
	private boolean moved = false;

	/**
	 * Shift from the centred start position, applied once in onDraw.
	 */
	private float offsetX = 0;
	private float offsetY = 0;
	
	public static final int CTR_NONE = -1;
	public static final int CTR_LEFT_TOP = 0;
	public static final int CTR_RIGHT_BOTTOM = 2;
	public static final int CTR_MID_MID = 4;
	/**
	 * Pair index of the tracked point hit on ACTION_DOWN (0 top-left, 2 bottom-right, 4 centre),
	 * or CTR_NONE.
	 */
	public int current_ctr = CTR_NONE;
	
	private StickerViewListener listener = null;

	public StickerView(Context context,String path) {
		super(context);
		
		this.transX = 0;
		this.transY = 0;
		this.scale = 1;
		
		imagePath = path;
		
		initBitmap(BitmapFactory.decodeFile(path));
	}
	
	public StickerView(Context context,String path,float offsetX,float offsetY) {
		super(context);
		
		this.transX = 0;
		this.transY = 0;
		this.scale = 1;

		imagePath = path;
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		initBitmap(BitmapFactory.decodeFile(path));
	}
	
	public StickerView(Context context,Bitmap bm) {
		super(context);
		
		transX = 0;
		transY = 0;
		scale = 1;
		
		imagePath = null;
		
		initBitmap(bm);
	}
	
	public StickerView(Context context,Bitmap bm,float offsetX,float offsetY) {
		super(context);
		
		transX = 0;
		transY = 0;
		scale = 1;
		
		imagePath = null;

		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		initBitmap(bm);
	}

	/**
	 * Shared setup for every constructor; the bitmap must be non-null because its size is read
	 * directly, while the icons from SharePageRes may be null, leaving their sizes at zero.
	 */
	private void initBitmap(Bitmap bm){
		bitmap = bm;
		deleteBitmap = SharePageRes.deleteBm;
		controlBitmap = SharePageRes.controlBm;
		
		baseWidth = bitmap.getWidth() ;
		baseHeight = bitmap.getHeight();
		
		if( null != deleteBitmap ){
			deleteWidth = deleteBitmap.getWidth();
			deleteHeight = deleteBitmap.getHeight();
		}

		if( null != controlBitmap ){
			controlWidth = controlBitmap.getWidth();
			controlHeight = controlBitmap.getHeight();
		}
		
		originalPoints = new float[] { 0, 0, baseWidth, 0, baseWidth, baseHeight, 0, baseHeight, baseWidth / 2, baseHeight / 2 };
		currentPoints = originalPoints.clone();
		
		transform = new Matrix();
		
		center = new Point(baseWidth / 2, baseHeight / 2);
		location = new Point(baseWidth / 2, baseHeight / 2);
		lastTouch = new Point(0, 0);
		
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setAntiAlias(true);
		
		// Angle of the bottom-right corner from the centre; for a 100x60 bitmap, (100,60) against
		// (50,30) gives 180 - asin(50/58.31) = about 120.96.
		initialDegree = lastDegree = computeDegree(new Point(baseWidth, baseHeight), new Point(baseWidth / 2, baseHeight / 2));
		
		// Maps the points through the identity matrix so currentPoints is valid before any
		// gesture.
		applyOperation(OPER_DEFAULT);
	}

	/**
	 * Post-concatenates one step onto transform, gated by its enable flag, pivoting scale and
	 * rotation on the current centre; a disabled or default step still remaps currentPoints.
	 */
	private void applyOperation(int operation) {
		switch (operation) {
			case OPER_TRANSLATE:
				if (transEnabled) {
					transform.postTranslate(transX, transY);
				}
				break;
			case OPER_SCALE:
				if (scaleEnabled) {
					transform.postScale(scale, scale, currentPoints[8], currentPoints[9]);
				}
				break;
			case OPER_ROTATE:
				if (rotateEnabled) {
					// Rotates only by the change since the last applied angle; rotateByTouch then
					// stores currentDegree as lastDegree.
					transform.postRotate(currentDegree - lastDegree, currentPoints[8], currentPoints[9]);
				}
				break;
			case OPER_DEFAULT:
				break;
		}
		
		transform.mapPoints(currentPoints, originalPoints);
	}

	/**
	 * Maps the touch back through the inverse transform and tests it against the untransformed
	 * bitmap bounds, so rotated or scaled stickers are hit exactly; edge points count as outside.
	 */
	private boolean isPointInImage(int x, int y) {
		Matrix inverse = new Matrix();
		transform.invert(inverse);
		
		float[] tmp = new float[2];
		float[] original = new float[] { x, y };
		inverse.mapPoints(tmp, original);
		
		if (tmp[0] > 0 && tmp[0] < bitmap.getWidth() && tmp[1] > 0 && tmp[1] < bitmap.getHeight()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Down on a tracked point or inside the image selects; a move from the bottom-right point
	 * rotates; other moves translate only right after a selecting event and otherwise keep the
	 * previous operation; up resets to selected.
	 */
	private int resolveOperation(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int oper = lastOper;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			current_ctr = findControlIndex(x, y);
			if (current_ctr != CTR_NONE || isPointInImage(x, y)) {
				oper = OPER_SELECTED;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (current_ctr == CTR_LEFT_TOP){
				
			}else if (current_ctr == CTR_RIGHT_BOTTOM){
				oper = OPER_ROTATE;
			}else if (lastOper == OPER_SELECTED){
				oper = OPER_TRANSLATE;
			}
			break;
		case MotionEvent.ACTION_UP:
			oper = OPER_SELECTED;
			break;
		}

		return oper;
	}

	/**
	 * Centres a control-sized box on the touch and returns the pair index of the first tracked
	 * point inside it, in order top-left, top-right, bottom-right, bottom-left, centre; with a
	 * zero-sized icon the box is empty and nothing matches.
	 */
	private int findControlIndex(int x, int y) {
		Rect rect = new Rect(x - controlWidth / 2, y - controlHeight / 2, x + controlWidth / 2, y + controlHeight / 2);
		
		int index = 0;
		
		for (int i = 0; i < currentPoints.length; i += 2, index++) {
			if (rect.contains((int) currentPoints[i], (int) currentPoints[i + 1])) {
				return index;
			}
		}
		
		return -1;
	}
	
	/**
	 * True when the switch icon's anchor, controlWidth/2 right of the bottom-right corner and
	 * baseHeight/2 above it, lies in the control-sized box around the touch.
	 */
	private boolean isOnControl(int x, int y) {
		Rect rect = new Rect(x - controlWidth / 2, y - controlHeight / 2, x + controlWidth / 2, y + controlHeight / 2);

		boolean bl = false;
		
		if (rect.contains((int) currentPoints[4] + controlWidth / 2, (int) currentPoints[5] - baseHeight / 2)) {
			bl = true;
		}
		
		return bl;
	}
	
	/**
	 * The switch icon is checked first, then touches on the image or a tracked point, where the
	 * top-left point is the delete handle; touches elsewhere deselect and return false, so the
	 * event is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!active) {
			return false;
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		int oper = OPER_DEFAULT;
		
		if (changeEnabled && isOnControl(x, y)) {
			selected = true;
			if (event.getAction() == MotionEvent.ACTION_UP && isOnControl((int) event.getX(), (int) event.getY())) {
				if (listener != null) {
					// Sticker centre relative to the view centre, e.g. centre (300,200) in a
					// 400x400 view gives (100,0).
					listener.onChange(currentPoints[8] - viewWidth / 2, currentPoints[9] - viewHeight / 2);
				}
			}
		} else if (isPointInImage(x, y) || findControlIndex(x, y) != CTR_NONE) {
			// Point 0 is where the delete icon is drawn; a touch there never moves the sticker,
			// even with delete disabled.
			if (findControlIndex(x, y) == 0) {
				if (deleteEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
					if( listener != null ){
						listener.onDelete();
					}
					// Once inactive the view ignores touches and draws nothing until show() is
					// called.
					active = false;
					invalidate();
				}
			} else {
				oper = resolveOperation(event);
				
				switch (oper) {
					case OPER_TRANSLATE:
						if (transEnabled && isPointInImage(x, y)) {
							translateTo(x, y);
						}
						break;
					case OPER_ROTATE:
						// The bottom-right handle rotates and scales in the same move.
						rotateByTouch(event);
						scaleByTouch(event);
						break;
					case OPER_DEFAULT:
						break;
				}
				
				// Stored after the operation so translateTo measures the next move from this
				// event.
				lastTouch.x = x;
				lastTouch.y = y;
				lastOper = oper;
				
				selected = true;
				invalidate();
			}
		} else {
			selected = false;
			invalidate();
		}
		
		return selected;
	}

	/**
	 * Moves by the delta from lastTouch, checking each axis on its own against the unscaled size;
	 * e.g. width 100 in a 400 view, centre 60 and a -20 move gives 40, and 40 - 50 is not above 0,
	 * so x is reset to 60 and transX to 0.
	 */
	private void translateTo(int x, int y) {
		moved = true;
		transX = x - lastTouch.x;
		transY = y - lastTouch.y;
		center.x += transX;
		center.y += transY;
		
		if (center.x - baseWidth / 2 > 0 && center.x + baseWidth / 2 < viewWidth) {
			location.x = center.x;
		} else {
			transX = 0;
			center.x = location.x;
		}
		
		if (center.y - baseHeight / 2 > 0 && center.y + baseHeight / 2 < viewHeight) {
			location.y = center.y;
		} else {
			transY = 0;
			center.y = location.y;
		}

		applyOperation(OPER_TRANSLATE);
	}

	// 按手指触摸点进行缩放
	private void scaleByTouch(MotionEvent event) {
		float ox = currentPoints[0];
		float oy = currentPoints[1];
		float cx = currentPoints[4];
		float cy = currentPoints[5];
		
		float tx = event.getX();
		float ty = event.getY();
		
		// Scale is the touch's distance from the top-left corner over the current diagonal, e.g. a
		// 100 diagonal and a touch 120 away gives 1.2.
		float baseDist = distance(ox, oy, cx, cy);
		float touchDist = distance(tx, ty, ox, oy);
		
		scale = touchDist / baseDist;
		
		// 限制缩小最小尺寸
		if( (this.getScaleValue() < 0.3F) && (scale < 1) ){
			return;
		}

		applyOperation(OPER_SCALE);
	}

	// 按手指触摸点进行旋转
	private void rotateByTouch(MotionEvent event) {
		// With two pointers the angle is between the fingers; otherwise it is the touch's angle
		// around the sticker centre.
		if (event.getPointerCount() == 2) {
			currentDegree = computeDegree(new Point((int) event.getX(0), (int) event.getY(0)), new Point((int) event.getX(1), (int) event.getY(1)));
		} else {
			currentDegree = computeDegree(new Point((int) event.getX(), (int) event.getY()), new Point((int) currentPoints[8], (int) currentPoints[9]));
		}

		applyOperation(OPER_ROTATE);

		// lastDegree advances only when rotation was actually applied, so getDegree tracks applied
		// rotation.
		if (rotateEnabled) {
			lastDegree = currentDegree;
		}
	}
	
	/**
	 * Direction of p1 seen from p2 in degrees clockwise from screen-up, from -180 to 180; e.g. p1
	 * (150,50) and p2 (100,100) give 45. asin covers -90 to 90 and points below are folded
	 * outward; coincident points yield NaN and return 0.
	 */
	public float computeDegree(Point p1, Point p2) {
		float tran_x = p1.x - p2.x;
		float tran_y = p1.y - p2.y;
		
		float degree = 0;
		float angle = (float) (Math.asin(tran_x / Math.sqrt(tran_x * tran_x + tran_y * tran_y)) * 180 / Math.PI);
		
		if (!Float.isNaN(angle)) {
			if (tran_x >= 0 && tran_y <= 0) {
				// 第一象限
				degree = angle;
			} else if (tran_x <= 0 && tran_y <= 0) {
				// 第二象限
				degree = angle;
			} else if (tran_x <= 0 && tran_y >= 0) {
				// 第三象限
				degree = -180 - angle;
			} else if (tran_x >= 0 && tran_y >= 0) {
				// 第四象限
				degree = 180 - angle;
			}
		}

		return degree;
	}
	
	private float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)));
	}
	
	public void onDraw(Canvas canvas) {
		if (!active) {
			return;
		}
		
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		
		if (needsPlacement) {
			needsPlacement = false;
			
			// Top-left target centring the bitmap plus the offset, pulled back 5 px when it would
			// overflow the right or bottom edge.
			int x = (int) ( (viewWidth - baseWidth) / 2 + offsetX);
			if(x + baseWidth > viewWidth){
				x = viewWidth - baseWidth - 5;
			}
			int y = (int) ( (viewHeight - baseHeight) / 2 + offsetY);
			if(y + baseHeight > viewHeight){
				y = viewHeight - baseHeight - 5;
			}
			// lastTouch is still (0,0) and the centre starts at half the bitmap size, so the delta
			// is (x,y) and the top-left lands there if each axis passes the bounds check.
			translateTo(x, y);

			// The placement is not a user move, so hasMoved stays false.
			moved = false;
		}
		
		canvas.drawBitmap(bitmap, transform, bitmapPaint);
		
		if (selected) {
			drawBorder(canvas);
			
			// The combined handle appears only when rotation and scaling are both enabled.
			if (rotateEnabled && scaleEnabled) {
				drawControlIcon(canvas);
			}
			
			if( deleteEnabled ){
				drawDeleteIcon(canvas);
			}
			if( changeEnabled ){
				drawRotateIcon(canvas);
			}
		}
	}

	private void drawBorder(Canvas canvas) {
		canvas.drawLine(currentPoints[0], currentPoints[1], currentPoints[2], currentPoints[3], borderPaint);
		canvas.drawLine(currentPoints[2], currentPoints[3], currentPoints[4], currentPoints[5], borderPaint);
		canvas.drawLine(currentPoints[4], currentPoints[5], currentPoints[6], currentPoints[7], borderPaint);
		canvas.drawLine(currentPoints[0], currentPoints[1], currentPoints[6], currentPoints[7], borderPaint);
	}

	private void drawDeleteIcon(Canvas canvas) {
		canvas.drawBitmap(deleteBitmap, currentPoints[0] - deleteWidth / 2, currentPoints[1] - deleteHeight / 2, bitmapPaint);
	}

	private void drawControlIcon(Canvas canvas) {
		canvas.drawBitmap(controlBitmap, currentPoints[4] - controlWidth / 2, currentPoints[5] - controlHeight / 2, bitmapPaint);
	}

	private void drawRotateIcon(Canvas canvas) {
		canvas.drawBitmap(controlBitmap, currentPoints[4] + 5, currentPoints[5] - baseHeight / 2 - controlHeight / 2, bitmapPaint);
	}
	
	/**
	 * Rotation applied since creation, e.g. 150.96 against an initial 120.96 gives 30; the result
	 * is not normalised.
	 */
	public float getDegree() {
		return this.lastDegree - this.initialDegree;
	}
	
	public float[] getCenterPoint(){
		float[] point = new float[2];
		point[0] = this.currentPoints[8];
		point[1] = this.currentPoints[9];
		return point;
	}
	
	/**
	 * Ratio of the centre-to-top-left distance after and before transforming; squares are divided
	 * first and one root taken, so a 1.5x scale returns 1.5.
	 */
	public float getScaleValue(){
		float baseDist = (originalPoints[8] - originalPoints[0]) * (originalPoints[8] - originalPoints[0]) + (originalPoints[9] - originalPoints[1]) * (originalPoints[9] - originalPoints[1]);
		float dist = (currentPoints[8] - currentPoints[0]) * (currentPoints[8] - currentPoints[0]) + (currentPoints[9] - currentPoints[1]) * (currentPoints[9] - currentPoints[1]);
		return (float)Math.sqrt(dist / baseDist);
	}

	public boolean getIsActive(){
		return active;
	}
	
	public void show() {
		active = true;
		invalidate();
	}

	public void hide() {
		active = false;
		invalidate();
	}

	public void setIsSelected(boolean isSelected) {
		selected = isSelected;
		invalidate();
	}
	
	public String getImgPath(){
		return imagePath;
	}
	
	/**
	 * Returns the internal Point itself, so changes by the caller affect this view.
	 */
	public Point getLocation() {
		return location;
	}

	public boolean hasMoved() {
		return moved;
	}
	
	public void setStickerViewListener(StickerViewListener l) {
		listener = l;
	}
	
	// 设置切换按钮启用状态
	public void enableChange(boolean enabled) {
		changeEnabled = enabled;
	}
	
	// 设置移动按钮启用状态
	public void enableTrans(boolean enabled) {
		transEnabled = enabled;
	}

	// 设置删除按钮启用状态
	public void enableDelete(boolean enabled) {
		deleteEnabled = enabled;
	}
	
	// 设置旋转缩放按钮启用状态
	public void enableRotate(boolean enabled) {
		rotateEnabled = enabled;
	}
	
	// 设置旋转缩放按钮启用状态
	public void enableScale(boolean enabled) {
		scaleEnabled = enabled;
	}
	
	/**
	 * onDelete fires on a down on the delete handle; onChange fires on an up over the switch icon
	 * with the centre's offset from the view centre.
	 */
	public static interface StickerViewListener {
		void onDelete();
		void onChange(float x, float y);
	}

}
