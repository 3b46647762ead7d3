/*
 * Draws audio data as vertical bars or lines. updateVisualizer turns FFT output into per-band
 * magnitudes, and updateVisualizer2 takes bytes as given. Both store the result in mBytes and
 * invalidate, so the next onDraw paints it. onDraw always uses drawWave2. The drawWave methods
 * share mRect, mForePaint and the reusable mPoints buffer, and each one returns early until data
 * has arrived.
 */
package com.telvatec.treadmill.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class MusicWave extends View {

    private byte[] mBytes;
    private float[] mPoints;
     private Rect mRect = new Rect();
       private Paint mForePaint = new Paint();
      /**
       * Number of bands that updateVisualizer fills and that drawWave4 draws, one bar per band.
       */
      private int mSpectrumNum = 64;
      final int SECTION_COLORS[] = {Color.RED, Color.YELLOW, Color.GREEN};
      LinearGradient gradient ;
    //构造函数
    public MusicWave(Context context) {
        super(context);
        init();
    }
    public MusicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public MusicWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    //初始化画笔设置
    private void init() {
        mBytes = null;
        mForePaint.setStrokeWidth(3f);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(Color.rgb(0, 128, 255));
    }
    //由FFT数据计算各频段幅度
    public void updateVisualizer(byte[] fft) {
        // The loop reads fft[2] through fft[127], so fft needs at least 128 bytes. Only indices 0
        // to 63 of magnitudes are filled, and any remaining entries stay 0.
        byte[] magnitudes = new byte[fft.length / 2 + 1];
        magnitudes[0] = (byte) Math.abs(fft[0]);
        int count = 2;
        for (int j = 1; j < mSpectrumNum; j++, count += 2) {
            // Each band is the length of a real/imaginary pair, e.g. (3, 4) gives 5. A cast to
            // byte wraps results above 127 to negative values, and drawWave4 handles those.
            magnitudes[j] = (byte) Math.hypot(fft[count], fft[count + 1]);
        }
        mBytes = magnitudes;
        invalidate();  
    }
    //直接使用传入的波形数据
    public void updateVisualizer2(byte[] mByte) {
        mBytes = mByte;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWave2(canvas);
    }    
   
    //绘制音乐波        
    void drawWave1(Canvas canvas) {           
    	if(mBytes == null ){                     
    			return;                  
    	}                       
    	Rect rect = mRect;               
    	rect.set(0, 0, getWidth(), getHeight());               
    	for(int i=0; i<mBytes.length-1 ; i++){             
    		float x = (rect.width() * i / (mBytes.length-1));                    
    		// Adding 128 and casting back flips the sign bit, so the bar top h runs from the
    		// bottom edge toward the middle. With a height of 400, a byte of 0 gives h = 400, -1
    		// gives h = 200 - 198 = 2, and -128 gives h = 200, an empty bar.
    		int h = rect.height()/2 - ((byte) (mBytes[i+1] + 128)) * (rect.height()/2) / 128;                  
    		canvas.drawRect(x, h, x + 1, rect.height()/2, mForePaint);                   
    		
    	}
    }
     void drawWave2(Canvas canvas)
    	{
    		if (mBytes == null) {               
    			return;           
    		} 
    		Rect rect = mRect; 
    		//获取屏幕宽度
    		rect.set(0, 0, getWidth(), getHeight());     
    		// Takes every 18th sample and draws it as a 6-pixel-wide bar. The bound i < length-1
    		// keeps mBytes[i+1] in range.
    		for (int i = 0; i < mBytes.length-1 ; i +=18) {   
    			//x，y数轴点
    			float x = (rect.width() * i / (mBytes.length-1));              
    			int h = rect.height()/2 - ((byte) (mBytes[i+1] + 128)) * (rect.height()/2) / 128;                     
    			canvas.drawRect(x, h, x + 6, rect.height()/2 , mForePaint);        
    		} 
    	} 
										
    	void drawWave3(Canvas canvas){                   
    		if(mBytes == null) {                        
    			return;                     
    		}                     
    		Rect rect = mRect;                    
    		rect.set(0, 0, getWidth(), getHeight());                    
    		// The point buffer is reallocated only when it is too small, and otherwise reused
    		// between frames.
    		if (mPoints == null || mPoints.length < mBytes.length * 4)
    		{                         
    			mPoints = new float[mBytes.length * 4];                     
    		}                      
    		// Each segment takes four floats: the x,y of sample i followed by the x,y of sample
    		// i+1, so consecutive samples are joined by lines.
    		for (int i = 0; i < mBytes.length - 1; i++) {                         
    			mPoints[i * 4] = rect.width() * i / (mBytes.length - 1);                         
    			mPoints[i * 4 + 1] = rect.height() / 2
    					+ ((byte) (mBytes[i] + 128)) * (rect.height() / 2) / 128;                         
    			mPoints[i * 4 + 2] = rect.width() * (i + 1) / (mBytes.length - 1);                         
    			mPoints[i * 4 + 3] = rect.height() / 2 + ((byte) (mBytes[i + 1] + 128)) * (rect.height() / 2) / 128;                     
    		}                      
    		canvas.drawLines(mPoints, mForePaint);               
    	}          
    	void drawWave4(Canvas canvas){
    		if(mBytes == null) {                        
    			return;                     
    		}    
    		if (mPoints == null || mPoints.length < mBytes.length * 4)
    		{                         
    			mPoints = new float[mBytes.length * 4];                     
    		}  
    		//设置绘制区域的大小
    		Rect rect = mRect;                    
    		// Reserves 20 pixels at the bottom, and bars grow upward from that baseline.
    		rect.set(0, 0, getWidth(), getHeight()-20);  
    		//按绘制区域高度设置渐变
    		if(gradient==null){
    			// Built once from the first height seen. The three colours are evenly spaced from
    			// red at the top to green at the baseline.
    			gradient = new LinearGradient(0,0,0,getHeight()-20,SECTION_COLORS,null,Shader.TileMode.CLAMP);        
    		}
    		//初始化画笔的着色器;
    		  mForePaint.setShader(gradient);
    		  //每条频谱线占用的宽度
    		  int barWidth = rect.width() / mSpectrumNum;
    		  //绘制区域高度
    		  int h = rect.height();   
    		  for(int i = 0;i < mSpectrumNum; i++){
    			  
    			  // Writes back into mBytes, so a wrapped negative magnitude is drawn at full 127
    			  // height. Needs at least 64 entries in mBytes.
    			  if(mBytes[i] <0){
    				  mBytes[i] =127;   				  
    			  }    			
    			  // Each bar sits at the centre of its slot. For example, a width of 640 gives
    			  // barWidth 10, so bar 3 is at x = 35.
    			  int x = barWidth * i + barWidth / 2 ;
    			  mPoints[i * 4] = x;
    			  mPoints[i * 4 + 1] = h;
    			  mPoints[i * 4 + 2] = x;
    			  // The bar length is twice the magnitude, so it can reach 254 pixels.
    			  mPoints[i * 4 + 3] = h - mBytes[i] *2 ;    			  
    		  } 		  
    		  canvas.drawLines(mPoints, mForePaint);    		  
    	}
         
}
