/*
 * Drives one domain through capture, journal, build, an active period and a multi-pass restore.
 * The caller invokes step each tick under read, write and time limits, and the Backend does the
 * world work per cell index. cursor walks indexes 0..size-1 in every per-cell phase and resets
 * between phases. Cancellation or failure during BUILDING or ACTIVE leads into restoration, while
 * earlier cancellation ends through abortedBeforeMutation.
 */
package nl.dorranor.toji.domain;

/** State machine for one spatially bounded transaction; every heavy action is externally budgeted. */
public final class DomainWork {
    /**
     * Declaration order matters: restoring() uses ordinals to treat every phase from
     * RESTORING_BLOCKS up to the terminal ones as restoration.
     */
    public enum Phase{CAPTURING,JOURNAL,BUILDING,ACTIVE,RESTORING_BLOCKS,RESTORING_DATA,RESTORING_BOUNDARY,BOUNDARY_DATA,VERIFYING,COMMITTING,COMPLETE,FAILED}
    public interface Backend{void capture(int index)throws Exception;void beginJournal()throws Exception;boolean journalReady()throws Exception;boolean build(int index)throws Exception;boolean restoreBlock(int index,boolean boundary)throws Exception;void restoreData(int index,boolean boundary)throws Exception;void verify(int index)throws Exception;void activated(long now)throws Exception;void activeTick(long elapsed)throws Exception;void deactivated()throws Exception;void commit()throws Exception;void abortedBeforeMutation()throws Exception;}
    /**
     * stopped makes deactivated run at most once; mutationStarted decides whether a failure can
     * still end through abortedBeforeMutation.
     */
    private final int size,duration;private Phase phase;private int cursor;private long start;private boolean cancelled,mutationStarted,stopped;private Exception failure;
    public DomainWork(int size,int duration,boolean recovery){if(size<1||duration<1)throw new IllegalArgumentException("Empty domain transaction");this.size=size;this.duration=duration;phase=recovery?Phase.RESTORING_BLOCKS:Phase.CAPTURING;mutationStarted=recovery;}
    /**
     * Only these three phases can be re-entered; the work counts as recovery, so it is already
     * marked as mutated.
     */
    public static DomainWork resume(int size,int duration,Phase phase){if(phase!=Phase.BUILDING&&phase!=Phase.ACTIVE&&phase!=Phase.RESTORING_BLOCKS)throw new IllegalArgumentException("Cannot resume "+phase);DomainWork work=new DomainWork(size,duration,true);work.phase=phase;return work;}
    public Phase phase(){return phase;}public long start(){return start;}public Exception failure(){return failure;}public boolean terminal(){return phase==Phase.COMPLETE||phase==Phase.FAILED;}public boolean restoring(){return phase.ordinal()>=Phase.RESTORING_BLOCKS.ordinal()&&!terminal();}
    /** Requests cancellation; it takes effect on the next step. */
    public void cancel(){cancelled=true;}
    /**
     * Also used to abort BUILDING, so cursor restarts at 0 and every cell is restored, not only
     * those already built.
     */
    private void restore(Backend backend)throws Exception{if(!stopped){stopped=true;backend.deactivated();}cursor=0;phase=Phase.RESTORING_BLOCKS;}
    /**
     * Timing example: activated at now 100 with duration 20, activeTick receives 0 through 19, and
     * at now 120 restoration starts. Per-cell phases use up reads and writes until a limit or the
     * deadline ends the step. BUILDING and VERIFYING return once complete, so ACTIVE and
     * COMMITTING begin on a later step. A cancelled BUILDING switches to restoring within the same
     * step. On an exception, BUILDING or ACTIVE try to restore and keep the error in failure; a
     * failed restore, or any failure after mutation, ends FAILED.
     */
    public void step(Backend backend,long now,int maxReads,int maxWrites,long nanos){if(terminal())return;long deadline=System.nanoTime()+Math.max(1,nanos);int reads=0,writes=0;try{if(cancelled&&phase==Phase.CAPTURING){backend.abortedBeforeMutation();phase=Phase.COMPLETE;return;}if(cancelled&&phase==Phase.ACTIVE){restore(backend);return;}if(cancelled&&phase==Phase.BUILDING)restore(backend);if(phase==Phase.ACTIVE){if(now-start>=duration){restore(backend);return;}backend.activeTick(now-start);return;}while(reads<maxReads&&writes<maxWrites&&System.nanoTime()<deadline){switch(phase){case CAPTURING->{backend.capture(cursor++);reads++;if(cursor==size){backend.beginJournal();phase=Phase.JOURNAL;cursor=0;}}case JOURNAL->{if(!backend.journalReady())return;if(cancelled){backend.abortedBeforeMutation();phase=Phase.COMPLETE;return;}phase=Phase.BUILDING;}case BUILDING->{mutationStarted=true;if(backend.build(cursor))writes++;cursor++;reads++;if(cursor==size){phase=Phase.ACTIVE;start=now;backend.activated(now);backend.activeTick(0);return;}}case RESTORING_BLOCKS->{if(backend.restoreBlock(cursor,false))writes++;cursor++;reads++;if(cursor==size){cursor=0;phase=Phase.RESTORING_DATA;}}case RESTORING_DATA->{backend.restoreData(cursor++,false);reads++;if(cursor==size){cursor=0;phase=Phase.RESTORING_BOUNDARY;}}case RESTORING_BOUNDARY->{if(backend.restoreBlock(cursor,true))writes++;cursor++;reads++;if(cursor==size){cursor=0;phase=Phase.BOUNDARY_DATA;}}case BOUNDARY_DATA->{backend.restoreData(cursor++,true);reads++;if(cursor==size){cursor=0;phase=Phase.VERIFYING;}}case VERIFYING->{backend.verify(cursor++);reads++;if(cursor==size){cursor=0;phase=Phase.COMMITTING;return;}}case COMMITTING->{backend.commit();phase=Phase.COMPLETE;return;}default->{return;}}}}catch(Exception error){failure=error;if(phase==Phase.BUILDING||phase==Phase.ACTIVE){try{restore(backend);}catch(Exception stopError){error.addSuppressed(stopError);phase=Phase.FAILED;}return;}if(!mutationStarted){try{backend.abortedBeforeMutation();}catch(Exception cleanup){error.addSuppressed(cleanup);}phase=Phase.FAILED;return;}phase=Phase.FAILED;}}
}
