/*
 * Holds the state of a single treadmill workout in static fields: status, actual and target speed,
 * incline, elapsed time, distance, calories, pulse and step counts, gait statistics, and the stage
 * bookkeeping of a running program. A run starts with initTreadmillParameter; program modes then
 * call the matching calclute...Parameter method to split the target time into stages and preload
 * the graph buffers. refreshSportDataOneSecond is the per-second tick: each active call adds one
 * to time and speed/36000 to distance. It then runs the logic for the current runningMode,
 * covering countdown targets, program stages, the pace window, heart-rate control and the manual
 * cooldown ramp, and ends the run by setting status to DECELERATE_STOP. setProData takes
 * externally measured distance, step, stride and touchdown samples and appends to the pace, stride
 * and cadence lists at fixed distance steps. Every field is static, so the instance from
 * getInstance carries no state of its own.
 */
package com.telvatec.treadmill.controler;

import android.util.Log;

import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.util.SerialPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 跑步机类
 */
public class Treadmill {

    /**
     *  Running states
     */
    public static final int STATIC = 10;
    /**
     * Running-state values kept in status; isTreadmillRunning counts only ACCELERATE, RUN and
     * DECELERATE as running.
     */
    public static final int ACCELERATE = 20;
    public static final int RUN = 30;
    public static final int DECELERATE = 40;	
    public static final int PAUSE = 50;
    public static final int COUNT_DOWN = 51;
    public static final int READY = 52;
    /**
     * Equal to PAUSE (50), so once stored in status the two values cannot be told apart.
     */
    public static final int SAFEKEY = 50;
    public static final int ERROR = 60;

    /**
     * Every automatic end of a run in this class sets this status, and the tick then zeroes target
     * speed and incline while it stays set.
     */
    public static final int DECELERATE_STOP = 70;
    public static final int RUNNING_COMPLETE = 80;
    public static final int FLASH_CONFIG = 90;

    
    /*运动模式*/
    public static final int MODE_MANUAL = 0;
    /**
     * runningMode values; refreshSportDataOneSecond picks its per-second branch by these, and
     * initTreadmillParameter resets runningMode to 0, which is MODE_MANUAL.
     */
    public static final int MODE_COUNTDOWN = 1;
    public static final int MODE_PROGRAM = 2;
    public static final int MODE_PACE = 3;
    public static final int MODE_SCENARIO = 4;
    public static final int MODE_MAP = 5;
    public static final int MODE_RUNWAY = 6;
    public static final int MODE_HRC = 7;
    public static final int MODE_USERCUSTOM =8 ;//编程模式中的自定义编程
    public static final int MODE_PROGRAM2 = 9;
    

    /*编程模式 第1个编程*/
    public static final int PROGRAM_BODYSCULPTING = 1;
    public static final int PROGRAM_FATBURNING = 2;
    public static final int PROGRAM_MOUNTAIN = 3;
    public static final int PROGRAM_ROAD = 4;
    public static final int PROGRAM_MATCH = 5;
    public static final int PROGRAM_SLOWWALK = 6;
    public static final int PROGRAM_WALK = 7;
    public static final int PROGRAM_VARIABLESPEED = 8;

    public static final int PROGRAM_MILDRUN = 9;
    public static final int PROGRAM_HARDRUN = 10;
    public static final int PROGRAM_MIDAGE = 11;		// 中老年

    /**
     * runningStyle values read only when runningMode is MODE_COUNTDOWN; each picks which counter
     * ends the run when it reaches its target.
     */
    public static final int COUNTDOWN_TIME = 1;
    public static final int COUNTDOWN_DISTANCE = 2;
    public static final int COUNTDOWN_CALORIES = 3;
    public static final int COUNTDOWN_STEP = 4;
    
  

    public static final int SCENARIO_1 = 1;
    public static final int SCENARIO_2 = 2;
    public static final int SCENARIO_3 = 3;

    /**
     * One of the running-state constants; refreshSportDataOneSecond and disposeAMHRC both write
     * and read it.
     */
    private  static int status;
    private static int Avgpulse;
    /**
     * Sum and count of the nonzero pulse readings only, which getAvgPulse divides.
     */
    private static int Totalpulse;
    private static int pulseTimes;
    private static int steps;
    /**
     * Latest values passed to setProData, replaced on each call.
     */
    private static int stepsPro;
    private static int distancePro;
    private static int stridePro;
    private static int touchdownTimePro;
	/**
	 * Running sums and sample counts for getAvgStride and getAvgTouchdownTime.
	 */
	private static int strideProAll;
	private static int strideProCount;
	private static int touchdownTimeProAll;
	private static int touchdownTimeProCount;
    /**
     * Step count at the previous cadence sample, taken from setProData's steps parameter and not
     * from the steps field.
     */
    private static int lastSteps;
    /**
     * Elapsed time at the previous pace sample; each paceData entry is the difference from this.
     */
    private static int last1000Time;
    /**
     * Elapsed time at the previous cadence sample.
     */
    private static int last50Time;

    
    private static int runningMode;
    private static int runningStyle;

    /**
     * Row index into the program table of the current mode, which is PatternControlParams,
     * PatternControlParams2 or UserCustom.
     */
    private static int mCurrentPattern;
    /**
     * Seconds per stage, as computed by calculatePatternPeriod.
     */
    private static int mCurrentPatternPeriod; 
    /**
     * Seconds left in the current stage; the tick counts it down and reloads it at each stage
     * change.
     */
    private static int mCurrentPatternPeriodCounts;
    /**
     * Remainder seconds of the integer split, added to the last stage only.
     */
    private static int mCurrentPatternPeriodBalance;
    //from 0
    private static int mCurrentPatternStage;
    
    /**
     * Integer target in the same units as speed; in HRC mode it is capped at mMaxAdjustSpeed, and
     * disposeAMHRC moves it in steps of 5 to 20.
     */
    private static int targetSpeed;
    private static float targetDistance;
    private static float targetCalories;
    private static int targetTime;
    private static int targetSteps;
    private static int targetPace;

    /**
     * Float so that fractional steps (0.6 in imperial units) and cooldown decrements can
     * accumulate; getSpeed truncates it.
     */
    private static float speed;
    /**
     * Grows by speed/36000 per tick; at a constant speed of 100 that is about 0.00278 per second,
     * or 10 after 3600 seconds.
     */
    private static float distance;
    /**
     * distancePro value seen at the previous tick, so the ELIGA branch can take the per-second
     * difference.
     */
    private static int lastDistance;

    private static float calories;
    /**
     * Elapsed seconds, raised once per active tick; countdown, program and HRC logic all compare
     * it with targetTime.
     */
    private static int time;

    /**
     * Both are set only in MODE_PACE, as seconds per distance unit.
     */
    private static int currentPace;
    private static int averagePace;
    private static int pulse;
    private static int incline;
    private static int incline0;
    
    /**
     * The four lists are filled only by setProData and cleared by initTreadmillParameter; the
     * getters return these same list objects, so callers see later additions.
     */
    private static final List<Integer> paceData = new ArrayList<Integer>();
    private static final List<Integer> strideData = new ArrayList<Integer>();
    private static final List<Integer> cadenceData = new ArrayList<Integer>();
    private static final List<Integer> touchdownTimeData = new ArrayList<Integer>();

    
    /**
     * Lazily created by getInstance.
     */
    private static Treadmill treadmill =null;

    /**
     * Size of the pace-mode sliding window: the last 10 per-second distance increments, indexed by
     * time % 10.
     */
    private static int distanceBufferSize = 10;
    private static float[] distanceBuffer = new float[distanceBufferSize];
    private static List<Integer> speedData = new ArrayList<Integer>();

    /*--------- for program gragh -----------------*/
    private static int[] programSpeedBuffer = new int[ControlerConstant.PatternControlParams[0].length];
    /**
     * The speed and incline buffers hold one value per program stage for the graph. The fill
     * methods preload them from the table, and the tick overwrites the current stage's slot with
     * the live values. fillProgram2Buffer and fillCustomProgramBuffer replace the arrays when
     * their table's stage count differs, so a reference obtained earlier from a getter can go
     * stale.
     */
    private static int[] programInclineBuffer = new int[ControlerConstant.PatternControlParams[0].length];
    
    /**
     * 坡度最大值
     */
    private static int mMaxIncline = 16;
    /**
     * 速度最小值
     */
    private static int mMinSpeed = 5;
    /**
     * 速度最大值
     */
    private static int mMaxSpeed = 160;
    /**
     * 蓝牙连接状态
     */
    private static boolean BluetoothOn = false;
    /**
     * 是否主动运动
     */
    private static boolean activeMode = true;
    /**
     * 暂停跑步机标识
     */
    private static boolean skipPause = true;
    /**
     * 无步数计时，每秒自增，走一步清零
     */
    public static int HaveNoStep = 0;
    /**
     * 无心率或者断续心率的时长
     */
    private static int mTimeNoPulse = 0;

    /**
     * Per-call counters that disposeZYHRC uses to act on every tenth call, one for the no-pulse
     * path and one for the pulse path.
     */
    private static int iTimePulseControl1 = 0;
    private static int iTimePulseControl2 = 0;
    /**
     * 准备停止计数
     */
    private static int mReadyToStop = 0;
    /**
     * 目标心率
     */
    private static int targetPulse = 0;
    /**
     * 最大心率
     */
    private static int maxPulse = 0;
    /**
     * Highest pulse read in the current run
     */
    private static int currentMaxPulse = 0;
    /**
     * 调整速度最大值
     */
    private static int mMaxAdjustSpeed = 100;
    /**
     * 是否为冷却模式
     */
    private static boolean mCooldown = false;
    /**
     * 冷却剩余时间
     */
    private static int mCooldownRemain = 0;
    /**
     * 冷却每秒冷却速度
     */
    private static float mSpeedPerSecond = 0.0f;
	/**
	 * 获取实际速度的整型值
	 */
	public static int getSpeed() {
		// Truncates toward zero, so 99.6 reads as 99; the tick's distance and calories use this
		// truncated value.
		return (int) speed;
	}

	/**
	 * Sets the actual speed directly; no range check.
	 */
	public static void setSpeed(int speed) {
		Treadmill.speed = speed;
	}
	/**
	 * 增加实际速度
	 */
	public static void increaseSpeed(){
		// Steps by 0.6 in imperial units and 1.0 otherwise, with no clamping to mMinSpeed or
		// mMaxSpeed.
		if(GlobleConfig.ImperialUnit)
        {
        	speed += 0.6f;
        }else{
			speed += 1.0f;
        }
	}
	/**
	 * 减小实际速度
	 */
	public static void decreaseSpeed(){
		if(GlobleConfig.ImperialUnit)
        {
			speed -= 0.6f;
        }else{
			speed -= 1.0f;
        }
	}
	/**
	 * 设置目标速度值
	 */
	public static void setTargetSpeed(int targetSpeed) {
		// Ignored while HRC's stop countdown runs (mReadyToStop ≥ 1) and while cooling down, so
		// callers cannot move the target in either phase.
		if(Treadmill.runningMode == Treadmill.MODE_HRC && Treadmill.mReadyToStop >=1)
		{
			return;
		}
        if(Treadmill.mCooldown)
        {
            return ;
        }
		// Values above mMaxSpeed are dropped, not clamped: with mMaxSpeed 160, setTargetSpeed(170)
		// leaves the previous target in place. Negative values are accepted.
		if(targetSpeed <= mMaxSpeed){
			Treadmill.targetSpeed = targetSpeed;
		}

		// In HRC mode the accepted value is then capped; with mMaxAdjustSpeed 100,
		// setTargetSpeed(150) ends at 100.
		if(Treadmill.runningMode == Treadmill.MODE_HRC 
				&& Treadmill.targetSpeed > Treadmill.mMaxAdjustSpeed)
		{
            Treadmill.targetSpeed = Treadmill.mMaxAdjustSpeed;
		}
	}

	public static int getTargetSpeed() {
		return targetSpeed;
	}
	/**
	 * 增加目标速度值
	 */
	public static void increaseTargetSpeed() {
		// Same gating as setTargetSpeed, but with no mMaxSpeed check; only HRC mode caps the
		// result.
		if(Treadmill.runningMode == Treadmill.MODE_HRC && Treadmill.mReadyToStop >=1)
		{
			return;
		}
        if(Treadmill.mCooldown)
        {
            return ;
        }
		Treadmill.targetSpeed++;
		if(Treadmill.runningMode == Treadmill.MODE_HRC 
				&& Treadmill.targetSpeed > Treadmill.mMaxAdjustSpeed)
		{
            Treadmill.targetSpeed = Treadmill.mMaxAdjustSpeed;
		}
	}
	/**
	 * 减小目标速度值
	 */
	public static void decreaseTargetSpeed() {
        // Blocked only by cooldown, not by the HRC stop countdown, and has no lower bound.
        if(Treadmill.mCooldown)
        {
            return ;
        }
		Treadmill.targetSpeed--;
	}

	public static int getIncline() {
		return incline;
	}

	/**
	 * Clamps from above at mMaxIncline but not from below; without incline hardware
	 * (AppConfig.HaveIncline false) the incline is forced to 0.
	 */
	public static void setIncline(int incline) {
		if (AppConfig.HaveIncline) {
			if (incline <= mMaxIncline) {
				Treadmill.incline = incline;
			} else {
				Treadmill.incline = mMaxIncline;
			}
		} else {
			Treadmill.incline = 0;
		}
	}

	/**
	 * Unlike setIncline, the increase and decrease methods apply no upper or lower bound.
	 */
	public static void increaseIncline() {
		if (AppConfig.HaveIncline) {
			Treadmill.incline++;
		}
	}

	public static void decreaseIncline() {
		if (AppConfig.HaveIncline) {
			Treadmill.incline--;
		}
	}

	public static int getIncline0() {
		return incline0;
	}

	public static void setIncline0(int incline) {
		Treadmill.incline0 = incline;
	}
	/**
	 * 设置心率值
	 * @param pulse
	 */
	public static void setPulse(int pulse) {
		Treadmill.pulse = pulse;
		// A reading of 0 still becomes the current pulse but is left out of the average, so gaps
		// in the signal do not lower it.
		if (pulse != 0) {
			Treadmill.pulseTimes++;
			Totalpulse += pulse;
		}
		// Zero readings never raise the maximum, since it starts at 0 after init.
		if (pulse > currentMaxPulse)
			currentMaxPulse = pulse;
	}
	/**
	 * 获取心率值
	 * @return
	 */
	public static int getPulse() {
		return pulse;
	}
	/**
	 * 获取平均心率
	 * @return
	 */
	public static int getAvgPulse() {
		// Returns 0 before any nonzero reading so the division below never divides by zero.
		if (pulseTimes == 0) {
			return 0;
		}
		// Integer division: readings 120, 0 and 131 give 251 / 2 = 125.
		return Totalpulse/pulseTimes;
	}

	public static float getTargetDistance() {
		return targetDistance;
	}

	public static void setTargetDistance(float targetDistance) {
		Treadmill.targetDistance = targetDistance;
	}
    /**
     * 设置目标卡路里
     */
    public static void setTargetCalories(float targetCalories) {
		Treadmill.targetCalories = targetCalories;
	}
    /**
     * 获取目标卡路里
     */
	public static float getTargetCalories() {
		return targetCalories;
	}
	/**
	 * 设置目标时间
	 */
	public static void setTargetTime(int targetTime) {
		Treadmill.targetTime = targetTime;
	}
	/**
	 * 获取目标时间
	 */
	public static int getTargetTime() {
		return targetTime;
	}
	/**
	 * 设置目标步数
	 */
	public static void setTargetSteps(int targetSteps) {
		Treadmill.targetSteps = targetSteps;
	}
	/**
	 * 获取目标步数
	 */
	public static int getTargetSteps() {
		return targetSteps;
	}
	/**
	 * 设置运行距离
	 */
	public static void setDistance(float distance) {
		Treadmill.distance = distance;
	}
	/**
	 * 获取运行距离
	 */
	public static float getDistance() {
		return distance;
	}
	/**
	 * 增加运行距离
	 */
	public static void increaseDistance(float increase) {
		// Used by the tick; setDistance overwrites instead, as the countdown branches do when
		// pinning to the target.
		Treadmill.distance += increase;
	}

	public static void setCalories(float calories) {
		Treadmill.calories = calories;
	}

	public static float getCalories() {
		return calories;
	}

	public static void increaseCalories(float increase) {
		Treadmill.calories += increase;
	}

	public static void setTime(int time) {
		Treadmill.time = time;
	}

	public static int getTime() {
		return time;
	}
    /**
     * 运行时间增加1秒
     */
	public static void increaseTime() {
		// Called once per active tick, so time counts seconds only if the tick runs once a second.
		Treadmill.time++;
	}
	/**
	 * 设置步数
	 * @param steps
	 */
	public static void setSteps(int steps) {
		Treadmill.steps = steps;
	}
	/**
	 * 获取步数
	 * @return
	 */
	public static int getSteps() {
		return steps;
	}
	/**
	 * 增加步数
	 */
	public static void increaseStep()
	{
		// Resetting HaveNoStep makes it count ticks since the last step, which the tick's no-step
		// rules compare against.
		steps++;
		HaveNoStep = 0; //reset
	}
	public static void setStepsPro(int steps) {
		stepsPro = steps;
	}

	public static int getStepsPro() {
		return stepsPro;
	}

	public static void setDistancesPro(int distance) {
		distancePro = distance;
	}

	public static int getDistancePro() {
		return distancePro;
	}

	public static void setStridePro(int stride) {
		stridePro = stride;
	}

	public static int getStridePro() {
		return stridePro;
	}

	public static void setTouchdownTimePro(int time) {
		touchdownTimePro = time;
	}

	public static int getTouchdownTimePro() {
		return touchdownTimePro;
	}

    /**
     * Records one external sample and returns a bit mask of what was appended: 1 for a pace entry,
     * 2 for stride and touchdown entries, 4 for a cadence entry, e.g. 6 when stride and cadence
     * were both added. In this method steps is the parameter, not the field. distance is in
     * 1/100000 of getDistance's unit, as getAvgPace and the tick's ELIGA branch also assume.
     */
    public static int setProData(int distance, int steps, int stride, int touchDown) {
		int		tag = 0;
        distancePro = distance;
        stepsPro = steps;
        stridePro = stride;
        touchdownTimePro = touchDown;
        strideProAll += stride;
        strideProCount++;
        touchdownTimeProAll += touchDown;
        touchdownTimeProCount++;

        // One pace entry per full 100000 units crossed, up to 50 entries. The check is size < pos,
        // so the first entry comes at 100000, not at 0. A jump across several units adds only one
        // entry per call, so the list catches up over later calls.
        int pos = distance / 100000;
        if (paceData.size() < pos && pos <= 50) {
    		int		time = getTime();
    		// Seconds since the previous pace entry, read from the tick's elapsed time; at 100000
    		// units reached after 360 s with last1000Time 0, the entry is 360.
    		int		usetime = time - last1000Time;
        	last1000Time = time;
            paceData.add(usetime);
            tag |= 1;
        }

        // Stride and touchdown share one index, every 500 units up to index 5000. size <= pos lets
        // the first entry land at distance 0, and both lists grow together so their indices match.
        pos = distance / 500;
        if (strideData.size() <= pos && pos <= 5000) {
            strideData.add(stride);
            touchdownTimeData.add(touchDown);
            tag |= 2;
            Log.d("Treadmill", String.format(Locale.US, "distance=%d stride=%d touchDown=%d",
            		distance, stride, touchDown));
        }

        // Cadence every 2000 units up to index 1250, i.e. through distance 2,500,000, with its
        // first entry at distance 0.
        pos = distance / 2000;
        Log.d("Treadmill", String.format(Locale.US, "pos=%d size=%d", pos, cadenceData.size()));
        if (cadenceData.size() <= pos && pos <= 1250) {
    		int		cadence;
    		int		time = getTime();
    		int		usetime = time - last50Time;
    		last50Time = time;
        	// Steps per minute over the span since the last cadence entry: 40 steps in 20 s gives
        	// 60 * 40 / 20 = 120, truncated by integer division.
        	int		stepsPart = steps - lastSteps;
        	// Two samples in the same second give usetime 0; the entry is then 0 instead of a
        	// division by zero.
        	if(usetime != 0) {
            	cadence = 60 * stepsPart / usetime;
        	} else {
        		cadence = 0;
        	}
            cadenceData.add(cadence);
        	lastSteps = steps;
            tag |= 4;
            Log.d("Treadmill", String.format(Locale.US, "usetime=%d stepsPart=%d cadence=%d",
            		usetime, stepsPart, cadence));
        }

        return tag;
    }
    /**
     * 获取平均的跨步值
     * @return
     */
    public static int getAvgStride() {
    	// Returns 0 before any sample; otherwise integer division, e.g. strides 100, 101 and 103
    	// give 304 / 3 = 101.
    	if (strideProCount == 0) {
    		return 0;
    	}

    	return (int) (strideProAll / strideProCount);
    }
    /**
     * 获取平均触地时间
     * @return
     */
    public static int getAvgTouchdownTime() {
    	if (touchdownTimeProCount == 0) {
    		return 0;
    	}

    	return (int) (touchdownTimeProAll / touchdownTimeProCount);
    }
    /**
     * 获取平均节奏
     * @return
     */
    public static int getAvgCadence() {
    	// Steps per minute over the whole run from the external step count: 1800 steps in 900 s
    	// gives 120; 0 before the first second.
    	int t = time;

    	if (t == 0) {
    		return 0;
    	}

    	return (int) (stepsPro * 60 / t);
    }
    /**
     * 获取平均配速
     * @return
     */
    public static int getAvgPace() {
    	// Seconds per 100000 distancePro units: 600 s over 200000 units gives 300. Returns 0 at
    	// zero distance to avoid division by zero.
    	int d = distancePro;

    	if (d == 0) {
    		return 0;
    	}

    	return (int) (time * 100000.0f / d);
    }
    /**
     * 获取步幅数据
     * @return
     */
    public static List<Integer> getStrideData() {
    	// Returns the live list, not a copy; the same holds for the other list getters below.
    	return strideData;
    }
    /**
     * 获取配速数据
     * @return
     */
    public static List<Integer> getPaceData() {
    	return paceData;
    }
    /**
     * 获取步调数据
     * @return
     */
    public static List<Integer> getCadenceData() {
    	return cadenceData;
    }
    /**
     * 获取触地时间数据
     * @return
     */
    public static List<Integer> getTouchdownTimeData() {
    	return touchdownTimeData;
    }
    /**
     * 设置跑步状态
     * @param status
     */
	public static void setStatus(int status) {
		Treadmill.status = status;
	}
    /**
     * 获取状态
     * @return
     */
	public static int getStatus() {
		return status;
	}
    /**
     * 获取运行的模式：手动、自动、心率控制
     * @return
     */
	public static int getRunningMode() {
		return runningMode;
	}
    /**
     * 设置运行的模式：手动、自动、心率控制
     * @param runningMode
     */
	public static void setRunningMode(int runningMode) {
		Treadmill.runningMode = runningMode;
	}

	public static int getRunningStyle() {
		return runningStyle;
	}

	public static void setRunningStyle(int runningStyle) {
		Treadmill.runningStyle = runningStyle;
	}

	public static void setmCurrentPattern(int mCurrentPattern) {
        Treadmill.mCurrentPattern = mCurrentPattern;
    }

    public static int getmCurrentPattern() {
        return mCurrentPattern;
    }

    public static int getmCurrentPatternStage() {
        return mCurrentPatternStage;
    }

    public static void setmCurrentPatternStage(int mCurrentPatternStage) {
        Treadmill.mCurrentPatternStage = mCurrentPatternStage;
    }
    
    public static void increaseStage(){
    	mCurrentPatternStage++;
    }

    public static int getmCurrentPatternPeriod() {
        return mCurrentPatternPeriod;
    }

    public static void setmCurrentPatternPeriod(int mCurrentPatternPeriod) {
        Treadmill.mCurrentPatternPeriod = mCurrentPatternPeriod;
    }
    
    public static int getmCurrentPatternPeriodCounts() {
        return mCurrentPatternPeriodCounts;
    }
    
    public static void setmCurrentPatternPeriodCounts(int mCurrentPatternPeriodCounts) {
        Treadmill.mCurrentPatternPeriodCounts = mCurrentPatternPeriodCounts;
    }
    
    /**
     * Pre-decrement: returns the value after subtracting, so a stage loaded with 83 ends on the
     * 83rd tick when this returns 0.
     */
    public static int decreasePeriodCount() {
    	return --Treadmill.mCurrentPatternPeriodCounts;
    }

    public static int getmCurrentPatternPeriodBalance() {
        return mCurrentPatternPeriodBalance;
    }

    public static void setmCurrentPatternPeriodBalance(int mCurrentPatternPeriodBalance) {
        Treadmill.mCurrentPatternPeriodBalance = mCurrentPatternPeriodBalance;
    }
    /**
     * 获取当前配速
     * @return
     */
    public static int getCurrentPace() {
    	return currentPace;
    }
    /**
     * 设置当前配速
     * @param currentPace
     */
    public static void setCurrentPace(int currentPace) {
    	Treadmill.currentPace = currentPace;
    }
    /**
     * 设置平均配速
     * @param averagePace
     */
    public static void setAveragePace(int averagePace) {
    	Treadmill.averagePace = averagePace;
    }
    /**
     * 获取平均配速
     * @return
     */
    public static int getAveragePace() {
    	return Treadmill.averagePace;
    }
    /**
     * 获取目标配速
     */
    public static int getTargetPace() {
    	return Treadmill.targetPace;
    }
    /**
     * 设置目标配速
     */
    public static void setTargetPace(int targetPace) {
    	Treadmill.targetPace = targetPace;
    }
    /**
     * 获取速度数据
     * @return
     */
    public static List<Integer> getSpeedData() {
    	return speedData;
    }

    /**
     * Returns the live arrays; the fill methods and the tick write into them, and two fill methods
     * may swap them for new arrays.
     */
    public static int[] getProgramSpeedBuffer(){
    	return programSpeedBuffer;
    }
    
    public static int[] getProgramInclineBuffer(){
    	return programInclineBuffer;
    }
    /**
     * 设置最大坡度值
     * @param maxIncline
     */
    public static void setMaxIncline(int maxIncline){
    	// Takes effect on later clamps only; the current incline and the filled program buffers
    	// are not re-clamped.
    	mMaxIncline = maxIncline;
    }
    /**
     * 获取最大坡度值
     * @return
     */
    public static int getMaxIncline() 	{
    	return mMaxIncline;
    }
    /**
     * 设置运行的最小速度值
     * @param minSpeed
     */
    public static void setMinSpeed(int minSpeed){
    	mMinSpeed = minSpeed;
    }
    /**
     * 获取运行的最小速度值
     * @return
     */
    public static int getMinSpeed(){
        return mMinSpeed;
    }
    /**
     * 设置运行的最大速度值
     * @param maxSpeed
     */
    public static void setMaxSpeed(int maxSpeed){
    	// Only setTargetSpeed reads this limit; the increase methods and the HRC logic ignore it.
    	mMaxSpeed = maxSpeed;
    }
    /**
     * 获取运行的最大速度值
     * @return
     */
    public static int getMaxSpeed(){
        return mMaxSpeed;
    }
    /**
     * 设置蓝牙连接状态
     */
    public static void setBluetoothOn(boolean blu_status){
    	// In manual mode, a connected state makes the tick wrap time, distance and calories back
    	// to 0 at 18 hours.
    	BluetoothOn = blu_status;
    
    }
    /**
     * 获取蓝牙连接状态
     * @return
     */
    public static boolean getBluetoothOn(){
    	return BluetoothOn;
    }
    /**
     * 设置动作激活状态
     * @param status
     */
    public static void setActive(boolean status)
    {
    	// When false, the tick stops advancing time, distance and calories, but mode logic, the
    	// oil counter and cooldown still run each second.
    	activeMode = status;
    }
    /**
     * 当前状态是激活状态
     * @return
     */
    public static boolean IsActive()
    {
    	return activeMode;
    }
    /**
     * 设置暂停状态
     */
    public static void setSkipPause(boolean skip)
    {
    	skipPause = skip;
    }
    /**
     * 获取暂停状态
     * @return
     */
    public static boolean getSkipPause()
    {
    	return skipPause;
    }
    /**
     * 设置目标心率
     */
    public static void setTargetPulse(int pulse)
    {
    	// Reference for disposeAMHRC's speed bands and for the per-second serial command in HRC
    	// mode.
    	targetPulse = pulse;
    }
    /**
     * 获取目标心率
     */
    public static int getTargetPulse()
    {
    	return targetPulse;
    }
    /**
     * 设置最大心率值
     */
    public static void setMaxPulse(int pluse)
    {
    	// A pulse above this value starts the HRC stop countdown, whatever the band.
    	maxPulse = pluse;
    }
    /**
     * 获取最大心率值
     * @return
     */
    public static int getMaxPulse()
    {
    	return maxPulse;
    }
    
    /**
     * Highest pulse read since the run began.
     */
    public static int getCurrentMaxPulse()
    {
    	return currentMaxPulse;
    }

    /**
     * Distance a pacer covers in the elapsed time when it runs each stage of the current program at
     * the program's speed (the last stage takes the remainder, as in the run), in the unit of
     * getDistance.
     */
    public static float getSysDistance()
    {
    	float sysDistance = 0;
    	// Floored at 1 because initTreadmillParameter leaves the period at 0, which would
    	// otherwise divide by zero when no program is set up.
    	int period = Math.max(mCurrentPatternPeriod, 1);
    	for (int t = 0; t < time; t++) {
    		// Each elapsed second adds the stage speed / 36000, the same rate as the tick. Indices
    		// past the last stage use the last stage, as its period+balance extension does: with
    		// period 60 and time 130, 60 s use stage 0, 60 s stage 1 and 10 s stage 2. Slots of
    		// stages already run hold the live speed the tick stored, not the table speed.
    		sysDistance += programSpeedBuffer[Math.min(t / period, programSpeedBuffer.length - 1)] * 1.0f / 36000;
    	}
    	return sysDistance;
    }

    /**
     * Ceiling for HRC speed changes, applied by setTargetSpeed, increaseTargetSpeed and
     * disposeAMHRC.
     */
    public static void setMaxAdjustSpeed(int speed)
    {
    	mMaxAdjustSpeed = speed;
    }
    
    public static int getMaxAdjustSpeed()
    {
    	return mMaxAdjustSpeed;
    }
    public static void startCooldown()
    {
    	// Cooldown only starts in manual mode, only when the target is at least mMinSpeed, and
    	// only once; a second call while cooling does nothing.
    	if(Treadmill.runningMode != Treadmill.MODE_MANUAL)
    	{
    		return ;
    	}
    	
    	if(Treadmill.targetSpeed < mMinSpeed)
    	{
    		return ;
    	}
    	
		if (Treadmill.mCooldown) {
			return;
		}
		// Takes the current actual speed, truncated, as the starting target so the ramp starts
		// from where the belt is.
		Treadmill.targetSpeed = (int) speed;
		Treadmill.mCooldown = true;
        Treadmill.skipPause = true;
        
    	// Runs of 1140 s or more cool down for 300 s, shorter runs for 120 s.
    	if(Treadmill.time >= (20*60 - 60))
    	{
    	    mCooldownRemain = 5*60;
    	}else{
    		mCooldownRemain = 2*60;
    	}
        
    	// From 25 up, the target is capped at 80 and the per-second drop spreads (target -
    	// mMinSpeed) over the remaining time. Example: speed 100 after 1200 s gives target 80, 300
    	// s, and (80 - 5) / 300 = 0.25 per second with mMinSpeed 5.
    	if(Treadmill.targetSpeed >= 25)
    	{
        	if(Treadmill.targetSpeed > 80)
        	{
        		Treadmill.targetSpeed = 80;
        	}
        	Treadmill.mSpeedPerSecond = 1.0f*(Treadmill.targetSpeed - Treadmill.mMinSpeed)/mCooldownRemain;
    	}else{
    	  
    		// Below 25 the speed is held for 18 seconds and the run then stops.
    		mCooldownRemain = 18;
    		Treadmill.mSpeedPerSecond = 0.0f;
    	}
    }
    
    public static boolean isCooldownOn()
    {
    	return Treadmill.mCooldown;
    }
    
    /**
     * Clears only the flag; mCooldownRemain and mSpeedPerSecond keep their values until the next
     * startCooldown recomputes them.
     */
    public static void stopCooldown()
    {
    	Treadmill.mCooldown = false;
    }
	/**
	 * Resets per-run counters, targets, pattern state, pulse statistics, gait data and flags. It
	 * leaves mMaxIncline, mMinSpeed, mMaxSpeed, mMaxAdjustSpeed, targetPulse, maxPulse,
	 * targetSteps, runningStyle, the program buffers and mCooldownRemain unchanged, so those carry
	 * over between runs.
	 */
	public static void initTreadmillParameter()
	{
		Treadmill.status = STATIC;
		Treadmill.speed = 0;
		Treadmill.targetSpeed = 0;

		Treadmill.incline = 0;
		Treadmill.incline0 = 0;

		Treadmill.time = 0;
		Treadmill.targetTime = 0;

		Treadmill.distance = 0;
		Treadmill.targetDistance = 0;

		Treadmill.calories = 0;
		Treadmill.targetCalories = 0;

		// 0 is MODE_MANUAL.
		Treadmill.runningMode = 0;

		Treadmill.mCurrentPattern = 0;
		Treadmill.mCurrentPatternPeriod = 0;
		Treadmill.mCurrentPatternPeriodCounts = 0;
		Treadmill.mCurrentPatternPeriodBalance = 0;
		Treadmill.mCurrentPatternStage = 0;

		Treadmill.averagePace = 0;
		Treadmill.currentPace = 0;
		Treadmill.targetPace = 0;
		Treadmill.steps = 0;
		// Zeroing the pace window matters because MODE_PACE sums all ten slots from the first tick
		// on.
		for(int i = 0;i < distanceBufferSize;i++)
		{
			Treadmill.distanceBuffer[i] = 0;
		}

		Treadmill.speedData.clear();

		
		// Also resets the connection flag and reactivates the run, so callers must set these again
		// after init if needed.
		Treadmill.BluetoothOn = false;
		Treadmill.activeMode = true;
		Treadmill.skipPause  = true;
		Treadmill.HaveNoStep = 0;
		Treadmill.mTimeNoPulse = 0;
		Treadmill.iTimePulseControl1 = 0;
		Treadmill.iTimePulseControl2 = 0;
		Treadmill.mReadyToStop = 0;
		Treadmill.mCooldown = false;
	
		Treadmill.Avgpulse = 0;
		Treadmill.Totalpulse = 0;
		Treadmill.pulseTimes = 0;
		// Clearing the highest pulse here makes currentMaxPulse a per-run maximum.
		Treadmill.currentMaxPulse = 0;
		
        /* 跑步数据 */
		Treadmill.stepsPro = 0;
		Treadmill.distancePro = 0;
		Treadmill.stridePro = 0;
		Treadmill.touchdownTimePro = 0;

		Treadmill.strideProAll = 0;
		Treadmill.strideProCount = 0;
		Treadmill.touchdownTimeProAll = 0;
		Treadmill.touchdownTimeProCount = 0;

		Treadmill.lastSteps = 0;
		Treadmill.last1000Time = 0;
		Treadmill.last50Time = 0;
		Treadmill.paceData.clear();
		Treadmill.strideData.clear();
		Treadmill.cadenceData.clear();
		Treadmill.touchdownTimeData.clear();

		Treadmill.lastDistance = 0;
		
	}

    public static boolean isTreadmillRunning() {
        // PAUSE, COUNT_DOWN, READY, DECELERATE_STOP and the other states all count as not running.
        return status == Treadmill.RUN
            || status == Treadmill.ACCELERATE
            || status == Treadmill.DECELERATE;
    }

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private Treadmill() {
	}

    public static Treadmill getInstance() {
        // Synchronized on the class so concurrent first calls cannot create two instances.
        synchronized (Treadmill.class) {
            if (treadmill == null) {
                treadmill = new Treadmill();
            }
        }
        return treadmill;
    }

    /**
     * Splits totaltime seconds evenly across the stages and keeps the integer remainder for the
     * last stage. Example: 1000 s over 12 stages gives period 83, counts 83 and balance 1000 - 996
     * = 4, so the last stage runs 87 s. numOfControlPoints 0 throws ArithmeticException from the
     * long division.
     */
    public static void calculatePatternPeriod(long totaltime, int numOfControlPoints) {
        Treadmill.setmCurrentPatternPeriod((int) (totaltime / numOfControlPoints));
        Treadmill.setmCurrentPatternPeriodCounts(Treadmill.getmCurrentPatternPeriod());
        Treadmill.setmCurrentPatternPeriodBalance((int) (totaltime - Treadmill.getmCurrentPatternPeriod() * numOfControlPoints));
    }

    /**
     * //for one second
     */
    public static void refreshSportDataOneSecond() {
        // Uses the truncated speed: 100 gives 100 / 36000 ≈ 0.002778 per tick.
        float distanceTmp = getSpeed() * 1.0f / 36000;
        float distanceAllTmp = 0;

        if(activeMode)
        {
        	
            increaseTime();
            // With steps shown and real-run counting on, four or more ticks without a step leave
            // distance and calories where they are; time still advances.
            if((!AppConfig.NoShowStep)&&(AppConfig.RealRun)&&(HaveNoStep>=4))
            {
            	
            }else{
            	increaseDistance(distanceTmp);
            	// With ELIGA, calories use the externally measured distance for this second
            	// (distancePro delta / 100000) instead of the speed-based value. distanceTmp keeps
            	// this value for the oil counter and pace window below, but distance itself has
            	// already been advanced by speed.
            	if(AppConfig.UseELIGA)
	        	{
	        		int distanceNow = distancePro;
	        		distanceTmp = (distanceNow - lastDistance)/100000.0f;
	        		lastDistance = distanceNow;
	        	}
            	
            	if(GlobleConfig.ImperialUnit)
                {
            		// Calories per tick are 70.3 × distance × (1 + incline / 100), and 1.609344
            		// scales an imperial distance to the metric one. Example: 0.002778 at incline
            		// 5 adds about 70.3 × 0.002778 × 1.05 ≈ 0.205.
            		increaseCalories(70.3f * distanceTmp * 1.609344f * (1 + getIncline() / 100f));
                }else{
                	increaseCalories((70.3f) * distanceTmp * (1 + getIncline() / 100f));
                }
            } 
            if(!GlobleConfig.TestMode)
            {
            	 //no step to stop
                if((AppConfig.NoStepsToStop !=0)&&(HaveNoStep >= AppConfig.NoStepsToStop*60))
                { 
                	setStatus(DECELERATE_STOP);
                }
            }
            
            // Raised after the checks above, so a step in this second (reset to 0) is seen as 1 on
            // the next tick.
            HaveNoStep++;
            if (runningMode == MODE_MANUAL) {
                // With DataOverflow, manual-mode totals wrap back to 0 once calories reach 1000 or
                // time reaches 18 × 3600 = 64800 s.
                if (AppConfig.DataOverflow) {
                    if (calories >= 1000 || time >= 18 * 3600) {
                        Treadmill.time = 0;
                        Treadmill.distance = 0;
                        Treadmill.calories = 0;
                    }
                }
            	
                // With Bluetooth connected, only the 18-hour time limit wraps the totals.
                if (BluetoothOn) {
                    if (time >= 18 * 3600) {
                        Treadmill.time = 0;
                        Treadmill.distance = 0;
                        Treadmill.calories = 0;
                    }
                }
            }
        }

        // Runs outside the activeMode check and needs both OilTime and OilDistance nonzero; it
        // adds this second's distanceTmp to the global oil counter.
        if(AppConfig.OilTime != 0)
        {
            if(AppConfig.OilDistance!=0)
            {
            	GlobleConfig.SumOilDistance+=distanceTmp;
            }
        }
          
        //冷却模式：逐秒降低速度，到时停止
        if((runningMode == MODE_MANUAL)&&(mCooldown))
        {
        	// While actual speed is above 80, the tick changes neither speed nor the remaining
        	// time, so the countdown starts once speed is at 80 or below.
        	if(speed > 80)
        	{
        		
        	}else{
	        	// Lowers the actual speed by the precomputed rate, floors it at mMinSpeed and
	        	// keeps the target equal to the truncated result.
	        	speed -= mSpeedPerSecond;
	        	if(speed < mMinSpeed)
	        	{
	        		speed = mMinSpeed;
	        	}
	        	targetSpeed = (int)speed;
	        	mCooldownRemain--;

	        	// The target is zeroed directly because setTargetSpeed ignores calls while
	        	// mCooldown is set; the flag itself stays set until stopCooldown.
	        	if(mCooldownRemain <= 0)
	        	{
	        		targetSpeed = 0;
	        		setStatus(DECELERATE_STOP);
	        	}
        	}
        }
        
        // When the chosen counter reaches its target, the run stops and the counter is pinned to
        // the target, so a last tick that overshoots (distance 5.0012 against target 5) reports
        // exactly 5. A target of 0 stops the run on the first tick.
        if (runningMode == MODE_COUNTDOWN) {
            if (runningStyle == COUNTDOWN_TIME) {
                if (getTime() >= getTargetTime()) {
                    setStatus(DECELERATE_STOP);
                    setTime(getTargetTime());
                }
            } else if(runningStyle == COUNTDOWN_CALORIES){
                if (getCalories() >= getTargetCalories()) {
                    setStatus(DECELERATE_STOP);
                    setCalories(getTargetCalories());
                }
            }else if (runningStyle == COUNTDOWN_DISTANCE) {

                if (getDistance() >= getTargetDistance()) {
                    setStatus(DECELERATE_STOP);
                    setDistance(getTargetDistance());
                }
            }else if(runningStyle == COUNTDOWN_STEP){
                if(getSteps() >= getTargetSteps()){
                	setStatus(DECELERATE_STOP);
                	setSteps(getTargetSteps());
                }
            }
        } else if (runningMode == MODE_PROGRAM) {

            // Records the live speed and incline in the current stage's graph slot before counting
            // down the stage.
            programSpeedBuffer[getmCurrentPatternStage()] = getSpeed();
            programInclineBuffer[getmCurrentPatternStage()] = getIncline();
            if (decreasePeriodCount() <= 0) {
                increaseStage();
                // Compared with the stage count of pattern 0, so every pattern row is expected to
                // have as many stages as row 0; moving past the last stage ends the run.
                if ((getmCurrentPatternStage() >= ControlerConstant.PatternControlParams[0].length)) {
                    setStatus(DECELERATE_STOP);
                } else {
                	if(GlobleConfig.ImperialUnit)
                    {
                        // Imperial targets are the table value × 0.6213712, truncated: 100 becomes
                        // 62. setTargetSpeed drops the value if it exceeds mMaxSpeed.
                        setTargetSpeed((int) (ControlerConstant.PatternControlParams[getmCurrentPattern()][getmCurrentPatternStage()][0]*0.6213712f));
                    }else{
                        setTargetSpeed(ControlerConstant.PatternControlParams[getmCurrentPattern()][getmCurrentPatternStage()][0]);
                    }
                    // This table's incline is divided by 10, as in calcluteProgramParameter and
                    // fillProgramBuffer.
                    setIncline(ControlerConstant.PatternControlParams[getmCurrentPattern()][getmCurrentPatternStage()][1] / 10);

                    // The last stage gets period + balance seconds, so all stages add up to the
                    // full target time.
                    if (getmCurrentPatternStage() == ControlerConstant.PatternControlParams[0].length - 1) {
                        setmCurrentPatternPeriodCounts(getmCurrentPatternPeriod() + getmCurrentPatternPeriodBalance());
                    } else {
                        setmCurrentPatternPeriodCounts(getmCurrentPatternPeriod());
                    }
                }
            }
        } else if (runningMode == MODE_PACE) {

            // Overwrites the slot for this second in the 10-slot ring, then sums all slots.
            distanceBuffer[getTime() % distanceBufferSize] = distanceTmp;
            distanceAllTmp = 0;
            for (int i = 0; i < distanceBufferSize; i++) {
                distanceAllTmp += distanceBuffer[i];
            }
            // Current pace is 10 seconds divided by the distance covered in them: at a steady 100
            // each slot holds 0.002778, the sum is 0.02778 and the pace is 360. With all slots 0
            // the float division gives Infinity, which the int cast turns into Integer.MAX_VALUE.
            setCurrentPace((int) (distanceBufferSize / distanceAllTmp));
            // time is promoted to float; at zero distance this gives Infinity (cast to
            // Integer.MAX_VALUE), or NaN (cast to 0) when time is also 0.
            setAveragePace((int) (getTime() / getDistance()));

            if (getDistance() >= getTargetDistance()) {
                setStatus(DECELERATE_STOP);
                setDistance(getTargetDistance());
            }

        } else if (runningMode == MODE_SCENARIO) {
            
        } else if (runningMode == MODE_MAP) {
            // Map mode only watches the distance target and ends the run there.
            if (getDistance() >= getTargetDistance()) {
                setStatus(DECELERATE_STOP);
                setDistance(getTargetDistance());
            }
        } else if (runningMode == MODE_HRC) {

        	// Adjusts the target speed and may end the run; see disposeAMHRC.
        	disposeAMHRC();
            
            // With LangID 2, a fixed command goes to the treadmill over SerialPort on every tick
            // where pulse exceeds targetPulse.
            if((AppConfig.LangID == 2)&&(pulse > targetPulse))
            {
        	    SerialPort.getInstance().SendCommandToTreadmill((short)(163), (short)(1), (short)(8));
            }

        } else if(runningMode == MODE_USERCUSTOM){
            
            // Same stage stepping as MODE_PROGRAM but over UserCustom; its incline values are used
            // as they are, not divided by 10.
            programSpeedBuffer[getmCurrentPatternStage()] = getSpeed();
            programInclineBuffer[getmCurrentPatternStage()] = getIncline();
            
            if (decreasePeriodCount() <= 0) {
                increaseStage();
                if ((getmCurrentPatternStage() >= ControlerConstant.UserCustom[0].length)) {
                    setStatus(DECELERATE_STOP);
                } else {
                	if(GlobleConfig.ImperialUnit)
                    {
                        setTargetSpeed((int) (ControlerConstant.UserCustom[getmCurrentPattern()][getmCurrentPatternStage()][0]*0.6213712f));
                    }else{
                        setTargetSpeed(ControlerConstant.UserCustom[getmCurrentPattern()][getmCurrentPatternStage()][0]);
                    }
                    // No division by 10 here, unlike the PatternControlParams branch.
                    setIncline(ControlerConstant.UserCustom[getmCurrentPattern()][getmCurrentPatternStage()][1]);

                    if (getmCurrentPatternStage() == ControlerConstant.UserCustom[0].length - 1) {
                        setmCurrentPatternPeriodCounts(getmCurrentPatternPeriod() + getmCurrentPatternPeriodBalance());
                    } else {
                        setmCurrentPatternPeriodCounts(getmCurrentPatternPeriod());
                    }
                }
            }
        } else if(runningMode == MODE_PROGRAM2){
            
            // Same stage stepping over PatternControlParams2, also with undivided incline values.
            programSpeedBuffer[getmCurrentPatternStage()] = getSpeed();
            programInclineBuffer[getmCurrentPatternStage()] = getIncline();
            
            if (decreasePeriodCount() <= 0) {
                increaseStage();
                if ((getmCurrentPatternStage() >= ControlerConstant.PatternControlParams2[0].length)) {
                    setStatus(DECELERATE_STOP);
                } else {
                	if(GlobleConfig.ImperialUnit)
                    {
                        setTargetSpeed((int) (ControlerConstant.PatternControlParams2[getmCurrentPattern()][getmCurrentPatternStage()][0]*0.6213712f));
                    }else{
                        setTargetSpeed(ControlerConstant.PatternControlParams2[getmCurrentPattern()][getmCurrentPatternStage()][0]);
                    }
                    setIncline(ControlerConstant.PatternControlParams2[getmCurrentPattern()][getmCurrentPatternStage()][1]);
                    if (getmCurrentPatternStage() == ControlerConstant.PatternControlParams2[0].length - 1) {
                        setmCurrentPatternPeriodCounts(getmCurrentPatternPeriod() + getmCurrentPatternPeriodBalance());
                    } else {
                        setmCurrentPatternPeriodCounts(getmCurrentPatternPeriod());
                    }
                }
            }
        }
        
        // Runs on every tick while the status stays DECELERATE_STOP. setTargetSpeed(0) has no
        // effect during cooldown or once HRC's stop countdown has begun, so in HRC the target
        // stays at mMinSpeed. setIncline(0) sets 0 whether or not the machine has incline.
        if (getStatus() == DECELERATE_STOP) {
            setTargetSpeed(0);
            setIncline(0);
        }

    }
    
    /**
     * An alternative heart-rate controller that adjusts the target every tenth call after the
     * first 60 seconds and ends the run at the target time.
     */
    private static void disposeZYHRC()
    {
    	if(Treadmill.time > 60)
    	{
    		if(Treadmill.pulse == 0)
    		{
    			Treadmill.iTimePulseControl2 = 0;
    			// After 30 pulse-less calls it steps down incline by 1 and target by 5 (3 in
    			// imperial units), floored at mMinSpeed, on the first call and then every tenth.
    			if(Treadmill.mTimeNoPulse >= 30)
    			{
    			  	if((Treadmill.iTimePulseControl1%10)==0)
    				{
    				  	if(Treadmill.incline > 0)
    					{
    				  		Treadmill.incline--;
    					}
    				  
    				  	if(Treadmill.targetSpeed > Treadmill.mMinSpeed)
    					{
    					  	{
    					  		if(!GlobleConfig.ImperialUnit)
                                {
    					  			Treadmill.targetSpeed-=5;
                                }else{
    	                        	Treadmill.targetSpeed-=3;
                                }
    						  
    						  	if(Treadmill.targetSpeed < Treadmill.mMinSpeed)
    						  	{
    						  		Treadmill.targetSpeed = Treadmill.mMinSpeed;
    						  	}
    					  	}
    					}
    				}
    			  	Treadmill.iTimePulseControl1++;
    			}else{
    				Treadmill.mTimeNoPulse++;
    			}
    		}else{
    		    Treadmill.iTimePulseControl1 = 0;
    		    Treadmill.mTimeNoPulse = 0;
    		  	// With a pulse, it acts on the first call and then every tenth. Above the target
    		  	// pulse it lowers incline first and reduces speed only once incline is 0. Below
    		  	// it, it raises speed by 5 (3) up to mMaxAdjustSpeed, and then raises incline up
    		  	// to mMaxIncline.
    		  	if((Treadmill.iTimePulseControl2%10)==0)
    			{
    			  	if(Treadmill.pulse > Treadmill.targetPulse)
    				{
    			  		if(Treadmill.incline > 0)
    					{
    					  	Treadmill.incline--;
    					}else{
    					  	if(Treadmill.targetSpeed > Treadmill.mMinSpeed)
    						{
    						  	{
    						  		if(!GlobleConfig.ImperialUnit)
                                    {
    						  			Treadmill.targetSpeed-=5;
                                    }else{
        	                        	Treadmill.targetSpeed-=3;
                                    }
    							  
    							  	if(Treadmill.targetSpeed < Treadmill.mMinSpeed)
    							  	{
    							  		Treadmill.targetSpeed = Treadmill.mMinSpeed;
    							  	}
    						  	}
    						}
    					}
    				}else if(Treadmill.pulse < Treadmill.targetPulse)
    				{
    				  	if(Treadmill.targetSpeed >= Treadmill.mMaxAdjustSpeed)
    					{
    				  		if(Treadmill.incline < mMaxIncline)
    					  	{
    					  		Treadmill.incline++;
    					  	}
    					}else{
    				  		{
    						  	if(!GlobleConfig.ImperialUnit)
                                {
    						  		Treadmill.targetSpeed += 5;
                                }else{
                                	Treadmill.targetSpeed += 3;
                                }
        					  	
        					  	if(Treadmill.targetSpeed > Treadmill.mMaxAdjustSpeed)
        					  	{
        					  		Treadmill.targetSpeed = Treadmill.mMaxAdjustSpeed;
        					  	}
    				  		}
    						
    					}
    				}
    			}
    		  	Treadmill.iTimePulseControl2++;
    		}
    	}
      
        if (getTime() >= getTargetTime()) {
            setStatus(DECELERATE_STOP);
            setTime(getTargetTime());
        }
    }
    
    /**
     * The controller used in MODE_HRC. Checks run in order: the time target, an already stopping
     * run, the 60-second warm-up, the stop countdown, then one adjustment every 30 seconds. It
     * writes targetSpeed directly, so the cooldown and stop-countdown gating in setTargetSpeed
     * does not apply here.
     */
    private static void disposeAMHRC()
    {
        // The time target is checked first, so the run ends on schedule even during warm-up or the
        // stop countdown.
        if (getTime() >= getTargetTime()) {
            setStatus(DECELERATE_STOP);
            setTime(getTargetTime());
            return ;
        }
        
        if(status == DECELERATE_STOP)
        {
        	return;
        }
        // No adjustment in the first 60 seconds; the first one comes at time 60.
        if(Treadmill.time < 60)
    	{
    		return ;
    	}
        
        // Once the stop countdown has started, this only counts ticks where both target and actual
        // speed equal mMinSpeed. Starting from 1, the run stops after 15 such ticks, when the
        // count reaches 16; ticks at other speeds neither count nor reset it.
        if(Treadmill.mReadyToStop >= 1)
        {
        	if((Treadmill.targetSpeed == Treadmill.mMinSpeed)
        			&&(Treadmill.speed == Treadmill.mMinSpeed))
        	{
			  	Treadmill.mReadyToStop++;
		  	} 
			
			if(Treadmill.mReadyToStop >= 16)
			{
				setStatus(DECELERATE_STOP);
			}
			
			return ;
        }
        
        {
    		// Speed is adjusted only on multiples of 30 seconds: 60, 90, 120 and so on.
    		if((Treadmill.time%30)!= 0)
    		{
    			return ;
    		}
        	
        }
		
        
        if(Treadmill.pulse == 0)
        {
            Treadmill.mTimeNoPulse++;
            // mTimeNoPulse rises only on these 30-second checks, so two checks in a row without a
            // pulse send the target to mMinSpeed and start the stop countdown.
            if(Treadmill.mTimeNoPulse >= 2)
            {
            	Treadmill.mReadyToStop = 1;
            	Treadmill.targetSpeed = Treadmill.mMinSpeed;
            }
        }
        else{
        	int DiffPulse = 0;
        	DiffPulse = Treadmill.pulse - targetPulse;
			Treadmill.mTimeNoPulse = 0;
			
			// Bands of pulse minus targetPulse: -30 or below adds 20, -29 to -6 adds 10, -5 to 5
			// leaves the speed, 6 to 29 subtracts 10, and 30 or more subtracts 20. Imperial steps
			// are 12 and 6. Example: target 130 and pulse 100 gives -30, so +20 capped at
			// mMaxAdjustSpeed.
			if(DiffPulse <=-30)
			{
				{
					if(!GlobleConfig.ImperialUnit)
                    {
						Treadmill.targetSpeed += 20;
                    }else{
        				Treadmill.targetSpeed += 12;
                    }
					
					if(Treadmill.targetSpeed > Treadmill.mMaxAdjustSpeed)
					{
						Treadmill.targetSpeed = Treadmill.mMaxAdjustSpeed;
					}
				}
			}else if((DiffPulse >= -29)&&(DiffPulse <= -6))
			{
				{
					if(!GlobleConfig.ImperialUnit)
                    {
						Treadmill.targetSpeed += 10;
                    }else{
        				Treadmill.targetSpeed += 6;
                    }
					
					if(Treadmill.targetSpeed > Treadmill.mMaxAdjustSpeed)
					{
						Treadmill.targetSpeed = Treadmill.mMaxAdjustSpeed;
					}
				}
			}
			else if(DiffPulse >= 30)
			{
				// Over the target by 30 or more, speed drops by 20 (12) and is floored at
				// mMinSpeed. If it is already at the minimum, the stop countdown starts. A target
				// below mMinSpeed matches neither branch and nothing changes.
				if((Treadmill.targetSpeed > Treadmill.mMinSpeed))
				{
					{
						if(!GlobleConfig.ImperialUnit)
                        {
							Treadmill.targetSpeed-=20;
                        }else{
        					Treadmill.targetSpeed-=12;
                        }
						
					  	if(Treadmill.targetSpeed < Treadmill.mMinSpeed)
					  	{
					  		Treadmill.targetSpeed = Treadmill.mMinSpeed;
					  	}
				  	}
					
				}
				else if(Treadmill.targetSpeed == Treadmill.mMinSpeed)
				{
				  	// The speed cannot go lower, so the run heads for its stop instead.
				  	Treadmill.mReadyToStop = 1;
				  	Treadmill.targetSpeed = Treadmill.mMinSpeed;
				}
			}
			else if((DiffPulse >= 6)&&(DiffPulse <= 29))
			{
				// Same rule as the band above, with a step of 10 (6): pulse 140 against target 130
				// lowers the target by 10.
				if((Treadmill.targetSpeed > Treadmill.mMinSpeed))
				{
					{
						if(!GlobleConfig.ImperialUnit)
                        {
							Treadmill.targetSpeed-=10;
                        }else{
        					Treadmill.targetSpeed-=6;
                        }
						
					  	if(Treadmill.targetSpeed < Treadmill.mMinSpeed)
					  	{
					  		Treadmill.targetSpeed = Treadmill.mMinSpeed;
					  	}
				  	}
				}
				else if(Treadmill.targetSpeed == Treadmill.mMinSpeed)
				{
				  	Treadmill.mReadyToStop = 1;
				  	Treadmill.targetSpeed = Treadmill.mMinSpeed;
				}
			}
        	
        	// Exceeding maxPulse starts the stop countdown on top of any band change above, and
        	// overrides it by setting the minimum speed.
        	if(Treadmill.pulse > maxPulse)
            {
    			Treadmill.mReadyToStop = 1;
    			Treadmill.targetSpeed = Treadmill.mMinSpeed;
    			
            }
        }
        
    }
    
    
    
    /**
     * Prepares MODE_PROGRAM: mCurrentPattern and targetTime must be set first, since both are read
     * here. Stage 0's speed and incline (incline / 10) are loaded, and the graph buffers are
     * filled.
     */
    public static void calcluteProgramParameter()
    {
    	// The stage count comes from the chosen pattern's row, while the tick and
    	// fillProgramBuffer use row 0's length.
    	int numOfControlPoints = ControlerConstant.PatternControlParams[getmCurrentPattern()].length;
        calculatePatternPeriod(getTargetTime(), numOfControlPoints);
        setmCurrentPatternStage(0);
        
        if(GlobleConfig.ImperialUnit)
        {
        	setTargetSpeed((int) (ControlerConstant.PatternControlParams[getmCurrentPattern()][0][0]*0.6213712f));
        }else{
            setTargetSpeed(ControlerConstant.PatternControlParams[getmCurrentPattern()][0][0]);
        }
        
        setIncline(ControlerConstant.PatternControlParams[getmCurrentPattern()][0][1] / 10);
    	
        fillProgramBuffer();
    }
    
    /**
     * Fills every stage slot from the table, converting imperial speeds and dividing incline by
     * 10. Incline is capped at mMaxIncline, or 0 without incline hardware. The existing arrays are
     * written without resizing, so they need at least PatternControlParams[0].length slots.
     */
    private static void fillProgramBuffer() 
    {
    	int j = 0;
        for (int i = 0; i < ControlerConstant.PatternControlParams[0].length; i++) {
        	if(GlobleConfig.ImperialUnit)
            {
                programSpeedBuffer[i] = (int) (ControlerConstant.PatternControlParams[getmCurrentPattern()][i][0]*0.6213712f);
            }else{
            	programSpeedBuffer[i] = ControlerConstant.PatternControlParams[getmCurrentPattern()][i][0];
            }
            
            if(AppConfig.HaveIncline)
            {
            	// Example: a table incline of 45 gives 4; with mMaxIncline 16, a table value of
            	// 200 gives 20 and is stored as 16.
            	j = ControlerConstant.PatternControlParams[getmCurrentPattern()][i][1] / 10;
            	if(j <= mMaxIncline)
            	{
                	programInclineBuffer[i] = j;        		
            	}else{
                	programInclineBuffer[i] = mMaxIncline;
            	}
            	
            }else{
                programInclineBuffer[i] = 0;
            }
        }
    }
    
    /**
     * Same setup as calcluteProgramParameter over PatternControlParams2, but stage 0's incline is
     * used without dividing by 10.
     */
    public static void calcluteProgram2Parameter()
    {
    	int numOfControlPoints = ControlerConstant.PatternControlParams2[getmCurrentPattern()].length;
        calculatePatternPeriod(getTargetTime(), numOfControlPoints);
        setmCurrentPatternStage(0);
        
        if(GlobleConfig.ImperialUnit)
        {
        	setTargetSpeed((int) (ControlerConstant.PatternControlParams2[getmCurrentPattern()][0][0]*0.6213712f));
        }else{
            setTargetSpeed(ControlerConstant.PatternControlParams2[getmCurrentPattern()][0][0]);
        }
        
        setIncline(ControlerConstant.PatternControlParams2[getmCurrentPattern()][0][1]);
        fillProgram2Buffer();
    }
    
    private static void fillProgram2Buffer() 
    {
    	// Replaces both arrays when the stage count differs, so the tick's stage index stays
    	// inside the buffers for this table.
    	if(programSpeedBuffer.length != ControlerConstant.PatternControlParams2[0].length)
    	{
    		programSpeedBuffer = new int[ControlerConstant.PatternControlParams2[0].length];
    		programInclineBuffer = new int[ControlerConstant.PatternControlParams2[0].length];
    	}
    	
        for (int i = 0; i < ControlerConstant.PatternControlParams2[0].length; i++) {
        	if(GlobleConfig.ImperialUnit)
            {
                programSpeedBuffer[i] = (int) (ControlerConstant.PatternControlParams2[getmCurrentPattern()][i][0]*0.6213712f);
            }else{
            	programSpeedBuffer[i] = ControlerConstant.PatternControlParams2[getmCurrentPattern()][i][0];
            }
            
            if(AppConfig.HaveIncline)
            {
            	if(ControlerConstant.PatternControlParams2[getmCurrentPattern()][i][1] <= mMaxIncline)
            	{
                	programInclineBuffer[i] = ControlerConstant.PatternControlParams2[getmCurrentPattern()][i][1];
            	}else{
            		programInclineBuffer[i] = mMaxIncline;
            	}
            }else{
            	programInclineBuffer[i] = 0;
            }
        }
    }
    
    
    /**
     * Same setup for MODE_USERCUSTOM over UserCustom, also with undivided incline.
     */
    public static void calcluteCustomProgramParameter()
    {
    	int numOfControlPoints = ControlerConstant.UserCustom[getmCurrentPattern()].length;
        calculatePatternPeriod(getTargetTime(), numOfControlPoints);
        setmCurrentPatternStage(0);
        
        if(GlobleConfig.ImperialUnit)
        {
        	setTargetSpeed((int) (ControlerConstant.UserCustom[getmCurrentPattern()][0][0]*0.6213712f));
        }else{
            setTargetSpeed(ControlerConstant.UserCustom[getmCurrentPattern()][0][0]);
        }
        
        setIncline(ControlerConstant.UserCustom[getmCurrentPattern()][0][1]);
        fillCustomProgramBuffer();
    }

    private static void fillCustomProgramBuffer() 
    {
    	// Same resize rule as fillProgram2Buffer, applied with UserCustom's stage count.
    	if(programSpeedBuffer.length != ControlerConstant.UserCustom[0].length)
    	{
    		programSpeedBuffer = new int[ControlerConstant.UserCustom[0].length];
    		programInclineBuffer = new int[ControlerConstant.UserCustom[0].length];
    	}
        for (int i = 0; i < ControlerConstant.UserCustom[0].length; i++) {
        	if(GlobleConfig.ImperialUnit)
            {
                programSpeedBuffer[i] = (int) (ControlerConstant.UserCustom[getmCurrentPattern()][i][0]*0.6213712f);
            }else{
            	programSpeedBuffer[i] = ControlerConstant.UserCustom[getmCurrentPattern()][i][0];
            }
            
            if(AppConfig.HaveIncline)
            {
            	if(ControlerConstant.UserCustom[getmCurrentPattern()][i][1] <= mMaxIncline)
            	{
                	programInclineBuffer[i] = ControlerConstant.UserCustom[getmCurrentPattern()][i][1];
            	}else{
            		programInclineBuffer[i] = mMaxIncline;
            	}
            }else{
            	programInclineBuffer[i] = 0;
            }

        }
    }

}
