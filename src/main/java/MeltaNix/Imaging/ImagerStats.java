/*
 * Accumulates, for each device, the total time reported and the number of reports, then turns the
 * totals into RemoteSpeedStats tagged with the index of the controller whose channels include the
 * device.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ReadWritable;

import Common.Pair;

import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentHashMap;

public class ImagerStats {
    /**
     * Each device maps to a Pair holding the summed time first and the number of updates second.
     */
    private final ConcurrentHashMap<ReadWritable, Pair<Long, Long>> __SpeedStatistics;
    private final ATAController[] __Controllers;

    public ImagerStats(ATAController[] controllers){
        if(controllers == null)
            throw new IllegalArgumentException("controllers == null");

        __SpeedStatistics = new ConcurrentHashMap<>();
        __Controllers = controllers;
    }

    public void UpdateSpeedStats(ReadWritable device, long time){
        Preconditions.checkNotNull(device);
        Preconditions.checkArgument(time >= 0);

        // The first report creates the pair, and later reports add to it in place. For example,
        // times 10 and 30 leave (40, 2).
        Pair<Long, Long> p = __SpeedStatistics.get(device);
        if(p == null){
            __SpeedStatistics.put(device, new Pair<Long, Long>(time, 1L));
        } else{
            p.SetFirst(p.GetFirst() + time);
            p.SetSecond(p.GetSecond() + 1);
        }
    }

    public RemoteSpeedStats[] GetRemoteSpeedStats(){
        // Sized by the number of tracked devices, and filled in controller order rather than map
        // order.
        RemoteSpeedStats[] result = new RemoteSpeedStats[__SpeedStatistics.size()];

        int i = 0;
        // Iterate Controllers because we need to assign a controllerId to remoteSpeedStats
        //noinspection ForLoopReplaceableByForEach
        for(byte j = 0, size = (byte)__Controllers.length; j < size; j++){
            ATAController controller = __Controllers[j];
            for(ReadWritable device : __SpeedStatistics.keySet()){
                for(ATAChannel channel : controller.Channels()){
                    // Matches by reference identity of the channel object; each match records the
                    // total time, without the count, and the controller index j.
                    if(device.Channel() == channel){
                        result[i] = new RemoteSpeedStats(device, __SpeedStatistics.get(device).GetFirst(), j);
                        i++;
                    }
                }
            }
        }

        return result;
    }
}
