package com.melmera.db;

import java.util.BitSet;

/**
 * This class contains a simple method providing "distance" between 2 chords.
 * It results into the computation of a level, from 0 to 1 (as a float)
 */
public class ChordFunctions
{
    public static final float NON_ORIGINAL_FACTOR = .95F; //factor applied to the score for each non-original chord
    
    /**
     * @see {@link #matchChords(int,int,int,int,boolean,boolean)} assuming right (non-inverted) chords
     */
    public static float matchChords(int rootSource, int bitSetSource, int rootTarget, int bitSetTarget)
    {
        return matchChords(rootSource, bitSetSource, rootTarget, bitSetTarget, true, true);
    }

    /**
     * Compute the level of match between two chords
     * @param rootSource The source root
     * @param bitSetSource The source chord
     * @param rootTarget The target root
     * @param bitSetTarget The target chord
     * @param rootSourceIsRight flag allowing to make a difference between exact origin match and origin match through chord matching in source
     * @param rootTargetIsRight flag allowing to make a difference between exact origin match and origin match through chord matching in target
     * @return the level of match, from 0 to 1
     */
    public static float matchChords(int rootSource, int bitSetSource, int rootTarget, int bitSetTarget, boolean rootSourceIsRight, boolean rootTargetIsRight)
    {
        return matchChordsBitSet(rootSource, rootTarget, intToBitSet(bitSetSource), intToBitSet(bitSetTarget), rootSourceIsRight, rootTargetIsRight);
    } 
    
    public static float matchChordsBitSet(int rootSource, int rootTarget, BitSet bitSetSource, BitSet bitSetTarget, boolean rootSourceIsRight, boolean rootTargetIsRight)
    {
        float score;
        // Roots are compared on a 12-step circle. Roots 0 and 9 are min(9,3)=3 apart, giving
        // 1-3/6=0.5. Roots 6 apart give 0.
        float cmpRoot = matchRoots(rootSource, rootTarget);
        float cmpBitSet = matchNotes(bitSetSource, bitSetTarget);
        
        // Below 0.1 note agreement the root does not matter and the score is 0.
        if (cmpBitSet < 0.1f)
            score=0;
        else
        {
            // ***** I have to think more about relative importance of roots and chords and giving a % ***** //
            score = cmpRoot * (0.3f) + cmpBitSet * (0.7f); 
        }
        // Each non-original root multiplies the score by 0.95, so both together give 0.9025.
        if (!rootSourceIsRight)
            score = score * (NON_ORIGINAL_FACTOR);
        if (!rootTargetIsRight)
            score = score * (NON_ORIGINAL_FACTOR);
				
        return score;
    }

    public static float matchNotes(BitSet bSource, BitSet bTarget)
    {
        float cmpBitSet;
        int nSource = bSource.cardinality();
        int nTarget = bTarget.cardinality();

        // xor alters bSource in place, so both counts are read before it. The caller's set is
        // changed.
        bSource.xor(bTarget); //bits left set are the notes present in only one of the two chords
        int divergence = bSource.cardinality();
        
        // For {0,4,7} against {0,3,7}, xor leaves {3,4}, giving 1-2/6≈0.667. Two empty sets give
        // 0/0, which is NaN.
        cmpBitSet=1.0f - (0.0f+divergence)/(nSource+nTarget); 
        
        return cmpBitSet;
    }
    
    public static float matchRoots(int rootSource, int rootTarget)
    {
        return 1.0F-Math.min(Math.abs(rootSource-rootTarget),12-Math.abs(rootSource-rootTarget))/6.0F;
    }
    
    public static int bitSetToInt(BitSet ppc)
    {
        // Only the lowest 32 bits are kept. An empty set yields an empty array, and indexing it
        // throws.
        long []pa=ppc.toLongArray();
        return (int)pa[0];
    }

   public static BitSet intToBitSet(int ppc) 
    {
        // A negative int sign-extends, which also sets bits 32-63.
        long [] pc={(long)ppc};
        return BitSet.valueOf(pc); 
    }
   
}
