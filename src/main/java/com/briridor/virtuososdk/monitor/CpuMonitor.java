package com.briridor.virtuososdk.monitor;

import android.os.Handler;
import android.os.HandlerThread;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

//================================================================================================
/**
 * <p>
 * Utility class for obtaining CPU usage statistics.  This has no public constructor.
 * To access an instance of the class use the static member {@link #instance()}.
 * </p>
 * <p>
 * Once an instance has been accessed usage statistics can be accessed directly or
 * observers can be registered to receive notifications when usage exceeds certain
 * threshold levels.
 * </p>
 * <p>
 * Observers implement {@link CpuMonitor.ICpUObserver} and can be registered or removed
 * with {@link #addObserver(ICpUObserver)} and {@link #removeObserver(ICpUObserver)} respectively.
 * There is no limit to the number of observers.
 * </p>
 *
 *
 */
public final class CpuMonitor {

    /**
     * Current data
     */
    public class CpuData {
        private float usage = 0;
        private float peakUsage = 0;
        private int peakThreshold = Threshold.LOW;
        private int threshold = Threshold.LOW;

        /**
         * The most recent CPU usage as a percentage range 0 - 100.
         * @return the usage
         */
        public float getUsage() {
            return usage;
        }

        /**
         * The most recent CPU usage threshold.
         * @return the threshold
         */
        public int getThreshold() {
            return threshold;
        }

        /**
         * Applies one new reading and returns a bit set: 1 if the threshold band changed, 2 if the
         * usage value changed. Either, both or neither may be set, so 0 means nothing changed.
         * Because fields start at 0 and LOW, the first non-zero reading always sets bit 2.
         */
        public synchronized int update(float newUsage) {
            int updateScalar = 0;

            float priorUsage = usage;
            usage = newUsage;
            int priorThreshold = threshold;

            // Bands are half-open. For example, 19.9 is LOW, 20 is NORMAL, 59.9 is NORMAL, 60 is
            // HIGH, 89.9 is HIGH and 90 or more is CRITICAL.
            if (newUsage < 20) {
                threshold = Threshold.LOW;
            } else if (newUsage < 60) {
                threshold = Threshold.NORMAL;
            } else if (newUsage < 90) {
                threshold = Threshold.HIGH;
            } else {
                threshold = Threshold.CRITICAL;
            }

            if (priorThreshold != threshold) {
                updateScalar |= 1;
            }
            if(priorUsage != usage) {
                updateScalar |= 2;
            }

            // check for peak usage and threshold
            if (usage > peakUsage) {
                peakUsage = usage;
            }
            // The peak threshold only ever rises. A lower reading never lowers it, and once it
            // reaches CRITICAL it stays there until clearPeak or resetPeak.
            switch (peakThreshold) {
                case Threshold.LOW:
                    peakThreshold = threshold;
                    break;
                case Threshold.NORMAL:
                    if(threshold != Threshold.LOW) {
                        peakThreshold = threshold;
                    }
                    break;
                case Threshold.HIGH:
                    if(threshold == Threshold.CRITICAL) {
                        peakThreshold = threshold;
                    }
                    break;
                default:
                    // nothing
                    break;
            }

            return updateScalar;
        }

        /**
         * Obtain peak recorded usage since last reset
         * @return peak usage
         */
        public synchronized float getPeakUsage() {
            return peakUsage;
        }

        /**
         * Obtain peak recorded threshold since last reset
         * @return peak threshold
         */
        public synchronized int getPeakThreshold() {
            return peakThreshold;
        }

        /**
         * Set peak usage/threshold to current values
         */
        public synchronized void clearPeak() {
            // reset peak values to current usage and threshold
            peakUsage = usage;
            peakThreshold = threshold;
        }

        /**
         * Reset peak usage/threshold to zero
         */
        public synchronized void resetPeak() {
            // reset peak usage and threshold
            peakUsage = 0;
            peakThreshold = Threshold.LOW;
        }

    }

    /**
     * CPU state information
     */
    public class CpuInfo {
        private CpuData systemData;
        private CpuData processData;

        public CpuInfo() {
            systemData = new CpuData();
            processData = new CpuData();
        }

        /**
         * System CPU information
         * @return {@link CpuMonitor.CpuData} object holding system information
         */
        public com.briridor.virtuososdk.monitor.CpuMonitor.CpuData getSystemInfo() {
            return systemData;
        }

        /**
         * Process CPU information
         * @return {@link com.briridor.virtuososdk.monitor.CpuMonitor.CpuData} object holding process information
         */
        public com.briridor.virtuososdk.monitor.CpuMonitor.CpuData getProcessInfo() {
            return processData;
        }

        /**
         * Set peaks to current values
         */
        public synchronized void clearPeakData(){
            systemData.clearPeak();
            processData.clearPeak();
        }

        /**
         * Reset all peaks to 0
         */
        public synchronized void resetPeakData(){
            systemData.resetPeak();
            processData.resetPeak();
        }

    }

    //--------------------------------------------------------------------
    // thresholds
    //--------------------------------------------------------------------
    /**
     * CPU usage threshold values
     */
    public final static class Threshold {
        public static final int LOW = 0;
        public static final int NORMAL = 1;
        public static final int HIGH = 2;
        public static final int CRITICAL = 3;

        private Threshold() {
            // empty private constructor to prevent instantiation
        }
    }

    //--------------------------------------------------------------------
    // Observer interface
    //--------------------------------------------------------------------
    /**
     * Observer for CPU usage notifications.
     */
    public interface ICpUObserver {
        /**
         * Called when system CPU usage changes
         * @param l percentage CPU usage (0 - 100)
         */
        void systemLoadChange(float l);
        /**
         * Called when system CPU usage threshold changes
         * @param t new threshold value as defined in {@link Threshold}
         * @param l current system CPU usage in percentage
         */
        void systemThresholdChange(int t, float l);
        /**
         * Called when process CPU usage changes
         * @param l percentage CPU usage (0 - 100)
         */
        void processLoadChange(float l);
        /**
         * Called when process CPU usage threshold changes
         * @param t threshold value as defined in {@link com.briridor.virtuososdk.monitor.CpuMonitor.Threshold}
         * @param l current process CPU usage in percentage
         */
        void processThresholdChange(int t, float l);
    }

    //--------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------
    private static SoftReference<CpuMonitor> instanceRef = null;
    /**
     * Captured once at construction, so every sample reads this process's stats.
     */
    private static final String tag = CpuMonitor.class.getName();
    private volatile boolean monitoring = false;
    private List<ICpUObserver> observers = null;
    private volatile HandlerThread monitorThread;
    private CpuInfo cpuInfo;
    private int processId;

    // private constructor to enforce single instance of CpuMonitor (use {@link #instance()}
    private CpuMonitor() {
        observers = new ArrayList<ICpUObserver>();
        cpuInfo = new CpuInfo();
        processId = android.os.Process.myPid();
    }

    //--------------------------------------------------------------------
    // Init
    //--------------------------------------------------------------------

    /**
     * If necessary instantiate the CpuMonitor and then return it.
     * @return {@link CpuMonitor} instance
     */
    public static synchronized CpuMonitor instance(){
        // A soft reference lets the collector drop the monitor under memory pressure. A later call
        // then builds a new one, with no observers and fresh peaks.
        CpuMonitor instance = null;
        if (instanceRef != null) {
            instance = instanceRef.get();
        }
        if (instance == null) {
            instance = new CpuMonitor();
            instanceRef = new SoftReference<CpuMonitor>(instance);
        }
        return instance;
    }

    //--------------------------------------------------------------------
    // Observer methods
    //--------------------------------------------------------------------
    /**
     * Add an observer for status notifications. There is no limit to the number of observers.
     * @param observer Observer implementing {@link CpuMonitor.ICpUObserver}
     */
    public synchronized void addObserver(ICpUObserver observer) {
        // A null observer or one already registered is ignored, yet monitoring is still started.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
        startMonitoring();
    }

    /**
     * Remove observer
     * @param observer Observer implementing {@link CpuMonitor.ICpUObserver}
     */
    public synchronized void removeObserver(ICpUObserver observer) {
        // Removing the last observer does not stop monitoring. Call stopMonitoring or dispose for
        // that.
        observers.remove(observer);
    }

    // notification
    private synchronized void notifyObservers(int processUpdate, int systemUpdate) {
        // For each side, a threshold change takes precedence over a load change, and only one
        // callback is sent. The threshold callback already carries the current usage. Callbacks
        // run on the monitoring thread while this monitor's lock is held.
        for (ICpUObserver observer : observers) {
            if ((processUpdate & 1) == 1) {
                observer.processThresholdChange(cpuInfo.processData.threshold, cpuInfo.processData.usage);
            } else if ((processUpdate & 2) == 2) {
                observer.processLoadChange(cpuInfo.processData.usage);
            }
            if ((systemUpdate & 1) == 1) {
                observer.systemThresholdChange(cpuInfo.systemData.threshold, cpuInfo.systemData.usage);
            } else if ((systemUpdate & 2) == 2) {
                observer.systemLoadChange(cpuInfo.systemData.usage);
            }
        }
    }

    //--------------------------------------------------------------------
    // Monitoring
    //--------------------------------------------------------------------
    /**
     * Start CPU monitoring if not already started
     * @return The monitoring state
     */
    public boolean startMonitoring() {
        // Only the first call starts a thread. Later calls return true without starting another.
        if (!monitoring) {
            monitoring = true;
            monitorThread = new HandlerThread("CPU monitoring");
            monitorThread.start();
            new Handler(monitorThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Each cycle takes two samples one second apart and then waits two more
                    // seconds, so updates arrive about every three seconds. The flag is checked
                    // only at the top of the cycle, so a stop takes effect once the current cycle
                    // finishes.
                    while(monitoring && monitorThread == Thread.currentThread()) {
                        // obtain current system usage data
                        MonitorUtil.StatUtil StatUtil = new MonitorUtil.StatUtil();
                        // System and process are read back to back, so both deltas cover the same
                        // interval.
                        String t0s = StatUtil.readSystem();
                        String p0s = StatUtil.readProcess(processId);
                        // sleep for 1 second
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            CommonUtil.Log.d(tag, "This exception has been caught and ignored.  It is logged for tracking purposes.", e);
                        }
                        // obtain CPU data again
                        String t1s=StatUtil.readSystem();
                        String p1s=StatUtil.readProcess(processId);
                        // we could calculate averages but this is a quick and dirty method
                        float systemUsage = StatUtil.calcSystemCpuUsage(t0s, t1s);
                        int systemCpuUpdate = 0;
                        // A negative result is not applied. The previous usage and threshold stay
                        // in place and no update bit is set for that side.
                        if (systemUsage >= 0) {
                            systemCpuUpdate = cpuInfo.systemData.update(systemUsage);
                        }
                        // Process usage is scaled by the system uptime elapsed between the two
                        // samples, not by the nominal one-second sleep.
                        long s1 = StatUtil.getSystemUptime(t0s.split(" "));
                        long s2 = StatUtil.getSystemUptime(t1s.split(" "));
                        float processUsage = StatUtil.calcProcessCpuUsage(p0s, p1s, s2 - s1);
                        int processCpuUpdate = 0;
                        if (processUsage >= 0) {
                            processCpuUpdate = cpuInfo.processData.update(processUsage);
                        }
                        // notify any observers of updates
                        if (processCpuUpdate > 0 || systemCpuUpdate > 0) {
                            notifyObservers(processCpuUpdate, systemCpuUpdate);
                        }
                        try {
                            synchronized (this) {
                                // The wait is on the Runnable, not on the CpuMonitor, so it does
                                // not hold the monitor's lock while idle.
                                this.wait(2000);
                            }
                        } catch (InterruptedException e) {
                           CommonUtil.Log.d(tag, "This exception was caught and gracefully handled.  It is logged for reporting purposes.",e);
                           // An interrupt ends the loop for good. The monitoring flag is not
                           // cleared, so startMonitoring will not start a new loop until
                           // stopMonitoring resets it.
                           break;
                        }
                    }
                }
            });
        }
        return monitoring;
    }

    /**
     * Stop CPU monitoring
     */
    public void stopMonitoring() {
        if (monitorThread != null) {
            // Quitting the looper does not interrupt a cycle already running. Clearing the flag
            // below is what ends the loop.
            monitorThread.quit();
            monitorThread = null;
        }
        monitoring = false;
    }

    /**
     * Call if CpuMonitor no longer required.  This stops monitoring if in progress.
     */
    public void dispose() {
        // Does nothing if monitoring was never started or has already stopped.
        if (monitoring) {
            stopMonitoring();
        }

    }
    //--------------------------------------------------------------------
    // Access to data
    //--------------------------------------------------------------------
    /**
     * Current process CPU usage
     * @return CPU usage as percentage
     */
    public float processUsage() {
        // These accessors return the latest applied reading, which is 0 and LOW until the first
        // cycle completes.
        return cpuInfo.processData.usage;
    }

    /**
     * Current system CPU usage
     * @return CPU usage as percentage
     */
    public float systemUsage() {
        return cpuInfo.systemData.usage;
    }

    /**
     * Current process usage threshold
     * @return Current threshold as defined by {@link com.briridor.virtuososdk.monitor.CpuMonitor.Threshold}
     */
    public int processThreshold() {
        return cpuInfo.processData.threshold;
    }

    /**
     * Current system usage threshold
     * @return Current threshold as defined by {@link com.briridor.virtuososdk.monitor.CpuMonitor.Threshold}
     */
    public int systemThreshold() {
        return cpuInfo.systemData.threshold;
    }


}
