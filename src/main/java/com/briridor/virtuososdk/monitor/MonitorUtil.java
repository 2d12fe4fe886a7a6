package com.briridor.virtuososdk.monitor;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utilities to support monitoring the underlying system.
 * 
 */
public final class MonitorUtil {
    
    /**
     * Shared by the nested classes, so their log lines carry the outer class name.
     */
    private static final String logTag = MonitorUtil.class.getName(); 
    
    /**
     * Holds only nested utility classes and is never instantiated.
     */
    private MonitorUtil() {}
    
    /**
     * Utilities related to reading information about memory usage
     */
    public static final class MemUtil {
        
        /** 
         * Object representing memory usage data
         */
        public final class MemData {
            
            long mTotalMem = 0;
            long mFreeMem = 0;
            long mBufferedMem = 0;
            long mCachedMem = 0;
            
            /**
             * Get total memory in kilobytes
             * @return total system memory
             */
            public long getTotalMemoryKb()
            {
                // All four meminfo fields are in kB as the kernel reports them. They are 0 if the
                // key was not found or the read failed.
                return mTotalMem;
            }
            
            /**
             * Get the amount of memory available for memory hungry processes
             * The sum of cached, buffered and free memory is considered to be available.
             * @return amount of available memory in kb
             */
            public long getAvailableMemoryKb()
            {
                // Example: free 100000, buffers 20000 and cached 300000 give 420000 kB available.
                return mFreeMem + mBufferedMem + mCachedMem;
            }
            
            
            /**
             * Get the amount of free memory in kilobytes
             * @return amount of free memory
             */
            public long getFreeMemoryKb()
            {
                return mFreeMem;
            }
            
            /**
             * Get the amount of buffered memory in kilobytes
             * @return amount of buffered memory
             */
            public long getBufferedMemoryKb()
            {
                return mBufferedMem;
            }
            
            /**
             * Get the amount of cached memory in kilobytes
             * @return amount of cached memory
             */
            public long getCachedMemoryKb()
            {
                return mCachedMem;
            }
            
            /**
             * Get the total amount of system memory in use in kilobytes.
             * This value is calculated as (Total - Free)
             * @return total used memory
             */
            public long getUsedMemoryKb()
            {
                // Buffers and cache count as used here; getActivelyUsedMemoryKb subtracts them.
                return mTotalMem - mFreeMem;
            }
            
            
            /**
             * Get the amount of memory that is actually being actively used. 
             * This value excludes cached, buffered and free memory.
             * @return  actual memory usage
             */
            public long getActivelyUsedMemoryKb()
            {
                return mTotalMem - mFreeMem - mBufferedMem - mCachedMem;
            }
            
            /**
             * Get the total amount of memory currently available to the runtime. 
             * This includes all memory used by the underlying process as well 
             * as memory free for use.
             * @return total Java Runtime memory in bytes
             */
            public long getRuntimeTotalAvailable()
            {
                // Runtime values are read live from the JVM on every call, not captured with the
                // meminfo snapshot, so they can drift from the kB fields.
                return Runtime.getRuntime().totalMemory();
            }
            
            /**
             * Get the total amount of memory currently available to the runtime in kilobytes. 
             * This includes all memory used by the underlying process as well 
             * as memory free for use.
             * @return total java runtime memory in kilobytes
             */
            public long getRuntimeTotalAvailableKb()
            {
                // Integer division truncates; 1535 bytes become 1 kB.
                return Runtime.getRuntime().totalMemory() / 1024;
            }
            
            /** 
             * Get the total amount of available memory in bytes
             * @return total free memory available within the runtime environment
             */
            public long getRuntimeFree()
            {
                return Runtime.getRuntime().freeMemory();
            }
            
            /** 
             * Get the total amount of available memory without letting the JVM allocate more in Kb
             * @return total free memory available within the runtime environment in kilobytes.
             */
            public long getRuntimeFreeKb()
            {
                return Runtime.getRuntime().freeMemory() / 1024;
            }
            
            /**
             * Dump memory state to log if CommonUtil.Log.iLogLevel > 2
             */
            public void dump()
            {
                // Building the string queries the runtime, so it is skipped unless debug logging
                // is enabled.
                if (CommonUtil.Log.iLogLevel > 2) {
                    CommonUtil.Log.d(MemData.class.getName(), "\r\n" + toString());
                }
                
            }
            
            /**
             * Provide overview of memory use as a jsonesque string
             * @return compact string representation of memory usage data
             */
            @Override
            public String toString()
            {
                // The output mixes units: "runtimeFree" and "runtimeAvailableBytes" are bytes, the
                // rest are kB.
                return "{ " +
                        "\"mTotalMem\": " + mTotalMem + ", " +
                        "\"mFreeMem\": " + mFreeMem + ", " + 
                        "\"mBufferedMem\": " + mBufferedMem + ", " +
                        "\"mCachedMem\": " +mCachedMem + ", " +
                        "\"used\": " +getUsedMemoryKb() + ", " +
                        "\"activelyUsed\": " + getActivelyUsedMemoryKb() + ", " +
                        "\"available\": " +  getAvailableMemoryKb() + ", " +
                        "\"runtimeFreeKb\": " + getRuntimeFreeKb() + ", " +
                        "\"runtimeFree\": " + getRuntimeFree() + ", " +
                        "\"runtimeAvailableKb\": " + getRuntimeTotalAvailableKb() + ", " +
                        "\"runtimeAvailableBytes\": " + getRuntimeTotalAvailable() + " }";
            }            
            
            /**
             * Provide overview of memory use as a jsonesque string
             * @return multi-line string representation of memory usage data
             */
            public String toPrettyString()
            {
                return "{\r\n" +
                            "\"mTotalMem\": " + mTotalMem     + ",\r\n" +
                            "\"mFreeMem\": "  + mFreeMem      + ",\r\n" + 
                            "\"mBufferedMem\": " + mBufferedMem  + ",\r\n" +
                            "\"mCachedMem\": " +mCachedMem    + ",\r\n" +
                            "\"used\": " +getUsedMemoryKb()   + ",\r\n" +
                            "\"activelyUsed\": " + getActivelyUsedMemoryKb() + ",\r\n" +
                            "\"available\": " +  getAvailableMemoryKb() + ",\r\n" +
                            "\"runtimeFreeKb\": " + getRuntimeFreeKb() + ",\r\n" +
                            "\"runtimeFree\": " + getRuntimeFree() + ",\r\n" +
                            "\"runtimeAvailableKb\": " + getRuntimeTotalAvailableKb() + ",\r\n" +
                            "\"runtimeAvailableBytes\": " + getRuntimeTotalAvailable() + "\r\n" +
                            "}";
            }   
        }
        
        
        /**
         * Returns an object representing the state of the systems memory
         * @return Object representing the state of the systems memory
         */
        public MemData getData()   
    {

        // MemData is an inner class, so it needs the enclosing MemUtil instance that this call
        // supplies. Every call returns a new snapshot and never null.
        MemData memData = new MemData();
        
        RandomAccessFile reader = null;
        String load;
        // Counts matched keys so the loop can stop early once all four are found.
        int numfound = 0;
        try 
        {
            // Each line looks like "MemTotal:   1234 kB", so toks[1] is the number in kB. The loop
            // stops once four keys have matched, without reading the rest of the file. Keys that
            // are never matched stay 0.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            
            while (load != null && numfound < 4)
            {
                String[] toks = load.split("\\s+");
                // The whole first token is compared, so "SwapCached:" does not count as "Cached:".
                if ("MemTotal:".equalsIgnoreCase(toks[0])) 
                {
                    numfound++;
                    memData.mTotalMem = Long.parseLong(toks[1]);
                }
                else if ("MemFree:".equalsIgnoreCase(toks[0])) 
                {
                    numfound++;
                    memData.mFreeMem = Long.parseLong(toks[1]);
                }
                else if ("Buffers:".equalsIgnoreCase(toks[0])) 
                {
                    numfound++;
                    memData.mBufferedMem = Long.parseLong(toks[1]);
                }
                 else if ("Cached:".equalsIgnoreCase(toks[0])) 
                {
                    numfound++;
                    memData.mCachedMem = Long.parseLong(toks[1]);
                }
                load = reader.readLine();
            }
            
        } 
        catch (IOException ex) 
        {
            // On a read failure the partly filled snapshot is still returned. Fields not yet read
            // stay 0.
            CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
        } 
        finally 
        {
            if (reader != null) 
            {
                try 
                {
                    reader.close();
                } 
                catch (IOException ex) 
                {
                    CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                }
            }
        }

        return memData;
    }


    }
    
    /**
     * CPU and Process utilities. Specific calls are marked as synchronous where it is necessary to wait
     * on the completion of an activity of finding a value. Note that this is not the same as making the
     * entire class a singleton as objects of this type can be constructed as needed.
     */
    public static final class StatUtil {
        
        
        /**
         * Holds no state, so separate instances are interchangeable.
         */
        public StatUtil()
        {

        }

        /**
         * Read the first line of the system stat file
         */
        public String readSystem()
        {
        
            RandomAccessFile reader = null;
            String load = null;
            try 
            {
                // Only the first line is read, which is the aggregate "cpu" line summed over all
                // cores.
                reader = new RandomAccessFile("/proc/stat", "r");
                load = reader.readLine();
            } 
            catch (IOException ex) 
            {
                CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
            } 
            finally 
            {
                if (reader != null) 
                {
                    try 
                    {
                        reader.close();
                    } 
                    catch (IOException ex) 
                    {
                        CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                    }
                }
            }
    
            // Null when /proc/stat could not be opened or read.
            return load;
        }
        
        
        /**
         * A blocking call to read system usage 2 times with given delay and produce a CPU usage percentage.
         * A value in the range 0->100 will be returned for success. A -1 is always an error condition. 
         * This function blocks for delayInMillis milliseconds.
         * @param delayInMillis     amount of time in millis to spread the sample set over. A higher value 
         *                          produces more accurate results.
         * @return percentage of CPU usage or -1 on error
         */
        public float syncGetSystemCpuUsage(long delayInMillis)
        {
            float percentCpu = -1.0f;
            
            String readline1 = readSystem();
            if (readline1 != null)
            {
                try {
                    // If sleep is interrupted or delayInMillis is negative, the exception is only
                    // logged and the second reading is taken early. The percentage then covers a
                    // shorter interval.
                    Thread.sleep(delayInMillis);
                } 
                catch (Exception ex)
                {
                    CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                }
                String readline2 = readSystem();
                // Returns -1 if either read of /proc/stat fails.
                if (readline2 != null)
                {
                    percentCpu = calcSystemCpuUsage(readline1, readline2);
                }
            }
            return percentCpu;
        }
        
        /**
         * Calculate system Cpu usage percentage from 2 independent readings of system usage
         * @param line1
         * @param line2
         * @return percentage cpu usage
         */
        public float calcSystemCpuUsage(String line1, String line2)
        {
            float percentCpu = -1.0f;
            if (line1 == null || line2 == null)
            {
                return percentCpu;
            }
            // Splitting on a single space keeps the empty token after the "cpu" label of the
            // aggregate line, so user time is at index 2 and idle at index 5. Splitting on "\\s+"
            // would shift every index by one.
            String[] toksReading1 = line1.split(" ");
            long idleTimeInit = getSystemIdleTime(toksReading1);
            long totalTimeInit = getSystemUptime(toksReading1);

            String[] toksReading2 = line2.split(" ");
            long idleTime = getSystemIdleTime(toksReading2);
            long totalTime = getSystemUptime(toksReading2);
            
            // Any field that failed to parse makes its helper return -1, which leaves the result
            // at -1.
            if (idleTimeInit >=0 && totalTimeInit >=0 && idleTime >=0 && totalTime >= 0)
            {
                // Requiring the busy+idle sum to grow strictly keeps totalDiff above zero for the
                // division. Busy time must also not go backwards. Example: busy 1000→1300 and idle
                // 5000→5700 give 300 / 1000 * 100 = 30%.
                if ((totalTime + idleTime) > (totalTimeInit + idleTimeInit) && totalTime >= totalTimeInit)
                {
                    long theDiff = totalTime - totalTimeInit;
                    long totalDiff = (idleTime + totalTime) - (idleTimeInit + totalTimeInit);
                    percentCpu = (float) theDiff / totalDiff * 100.0f;
                }
            }
            return percentCpu;
        }

        /**
         * Get the System idle time from a array of tokens taken from the STAT file
         * @param toks array of tokens
         * @return system idle time or a negative value if an error has occurred. 
         */
        public long getSystemIdleTime(String[] toks)
        {
            long idle = -1;
            try 
            {
                // Only a NumberFormatException is mapped to -1; any other exception reaches the
                // caller.
                idle = Long.parseLong(toks[5]);
            }
            catch (final NumberFormatException ex)
            {
                CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                idle = -1;
            }
            return idle;
        }
        
        
        /**
         * Get the System uptime taken from an array of tokens from the STAT file
         * @param toks array of tokens
         * @return system uptime or a negative value if an error has occurred
         */
        public long getSystemUptime(String[] toks)
        {
            long totalUptime = 0;
            try 
            {
                // Sums every field from index 2 except idle (index 5), so the result is busy time
                // in clock ticks, not wall-clock uptime.
                for(int i=2; i<toks.length; i++) 
                {
                    if (i != 5)
                    {
                        totalUptime += Long.parseLong(toks[i]);
                    }
                }
            }
            catch (final NumberFormatException ex)
            {
                CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                totalUptime = -1;
            }
            return totalUptime;
        }
        
        /**
         * Read just an individual process details from the stat file
         * @param pid
         * @return string token of stat file
         */
        public String readProcess(int pid)
        {
            RandomAccessFile reader = null;
            String load = null;
            try 
            {
                // Fails, and returns null, when no process with this pid exists.
                reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
                load = reader.readLine();
            } 
            catch (IOException ex) 
            {
                CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
            } 
            finally 
            {
                if (reader != null) 
                {
                    try 
                    {
                        reader.close();
                    } 
                    catch (IOException ex) 
                    {
                        CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                    }
                }
            }

            // Null when the process stat file could not be read.
            return load;
        }
        
        /**
         * Calculate the CPU usage of a process. The time difference between the system readings for the given 
         * interval needs to be known.
         * @param procOne one stat line
         * @param procTwo two stat line
         * @param systemTimeDiff meaured time difference between the system readings
         * @return cpu usage percentage or a negative number if an error has occurred
         */
        public float calcProcessCpuUsage(String procOne, String procTwo, long systemTimeDiff)
        {
            String[] toksProcStat1 = procOne.split(" ");
            long processUptimeInit = getProcessUptime(toksProcStat1);

            String[] toksProcStat2 = procTwo.split(" ");
            long processUptime = getProcessUptime(toksProcStat2);
            
            float cpuUsage = -1.0f;
            // systemTimeDiff must be positive for the division. The process total must not shrink
            // between readings.
            if (processUptimeInit >= 0 && processUptime >= processUptimeInit && systemTimeDiff > 0)
            {
                long procTimeDiff = processUptime - processUptimeInit;
                // Example: a process total of 200→230 against a systemTimeDiff of 600 gives 100 *
                // 30 / 600 = 5%.
                cpuUsage = 100.0f * procTimeDiff / systemTimeDiff;
            }
            return cpuUsage;
        }
        
        /**
         * Get uptime for a process from the stat line
         * @param toks array of tokens
         * @return process uptime
         */
        public long getProcessUptime(String[] toks)
        {
            // Adds the tokens at indexes 13 and 14 of the space-split process line. A parse
            // failure is thrown from here, not turned into -1, so calcProcessCpuUsage throws too.
            return Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
        }
        
        /**
         * Get process idle time
         * @param toks array of tokens
         * @return process idle time
         */
        public long getProcessIdleTime(String[] toks)
        {
            return Long.parseLong(toks[16]) + Long.parseLong(toks[17]);
        }
        
        /**
         * Synchronous call to get CPU usage for a process. The process blocks only during the delay periods and
         * will return a negative value if any internal issues have occurred.
         * @param pid process ID to read
         * @param delay milliseconds to spread the process reading over
         * @return cpu usage or negative value for error condition
         */
        public float syncGetProcessCpuUsage(int pid, long delay)
        {
            float cpuUsage = -1.0f;
            // The process line is read just before the system line, and the same order is used
            // after the delay, so each pair covers nearly the same moment.
            String readlineProcPre = readProcess(pid);
            String readLineSysPre = readSystem();
            
            if (readlineProcPre != null && readLineSysPre != null)
            {
                try 
                {
                    // An interrupt, or an IllegalArgumentException for a negative delay, ends the
                    // sample here with -1. syncGetSystemCpuUsage instead goes on to its second
                    // reading.
                    Thread.sleep(delay);
                } 
                catch (Exception ex)
                {
                    CommonUtil.Log.d(logTag, "This exception was gracefully handled and is being logged for tracking purposes.", ex);
                    return cpuUsage;
                }
                
                String readlineProc = readProcess(pid);
                String readLineSys = readSystem();
                if (readlineProc != null && readLineSys != null)
                {
                    String[] preSys = readLineSysPre.split(" ");
                    long preSysUptime = getSystemUptime(preSys);
                    preSys = readLineSys.split(" ");
                    // The denominator is the change in the non-idle system sum, so the result is
                    // the process's share of busy CPU time, not of elapsed time.
                    long sysUptimeDelta = getSystemUptime(preSys) - preSysUptime;

                    cpuUsage = calcProcessCpuUsage(readlineProcPre, readlineProc, sysUptimeDelta);
                }
            }
            return cpuUsage;            
        }
    }
}
