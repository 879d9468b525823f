/*
 * Hands out moves one at a time for the search in staged order: the hash move, then the two killer
 * moves for the current ply if legal, then every generated move sorted by history score. Moves
 * already given out are skipped, and 0 signals exhaustion.
 */
package engine.search;

public class MoveGenerator
{
    private int index;
    private int moveCount;
    private int stage;
    private int hashMove;
    private int killer1;
    private int killer2;
    private int[] moves;
    private int[] moveScores;
    private SearchEngine owner;
    
    MoveGenerator(final SearchEngine owner, final int hashMove) {
        this.owner = owner;
        this.stage = 0;
        this.hashMove = hashMove;
        // Killers are read at board.ply during construction, so the generator must be created at
        // the ply it serves.
        this.killer1 = this.owner.killers[this.owner.board.ply][0];
        this.killer2 = this.owner.killers[this.owner.board.ply][1];
    }
    
    final int nextMove() {
        if (this.stage == 0) {
            this.stage = 1;
            // A hash move of 0 or less means none; it is returned without the legality check the
            // killers get.
            if (this.hashMove > 0) {
                return this.hashMove;
            }
        }
        if (this.stage == 1) {
            this.stage = 2;
            // A killer equal to the hash move is skipped so it is not searched twice.
            if (this.killer1 != this.hashMove && this.killer1 > 0 && this.owner.board.isLegalMove(this.killer1)) {
                return this.killer1;
            }
        }
        if (this.stage == 2) {
            this.stage = 3;
            if (this.killer2 != this.hashMove && this.killer2 > 0 && this.owner.board.isLegalMove(this.killer2)) {
                return this.killer2;
            }
        }
        int j;
        if (this.stage == 3) {
            this.stage = 4;
            // Full generation is deferred until the cheaper candidates are used up; both buffers
            // hold at most 128 moves.
            this.moves = new int[128];
            this.moveScores = new int[128];
            this.moveCount = this.owner.board.generateMoves(this.moves);
            for (j = 0; j < this.moveCount; ++j) {
                this.moveScores[j] = this.owner.history[this.owner.board.historyIndex(this.moves[j])];
            }
            ArrayUtil.sortByScore(this.moves, this.moveScores, 0, this.moveCount);
            this.index = 0;
        }
        while (this.index < this.moveCount) {
            final int m = this.moves[this.index];
            ++this.index;
            // Drops the hash and killer moves here because earlier stages already handled them.
            if (m != this.hashMove) {
                if (m != this.killer1) {
                    if (m != this.killer2) {
                        return m;
                    }
                }
            }
        }
        return 0;
    }

	public MoveGenerator() {
	}
}
