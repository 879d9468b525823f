/*
 * Chooses a move for the position in board by iterative-deepening alpha-beta search in negamax
 * form, where scores are from the side to move and are negated across each makeMove. findBestMove
 * resets the shared tables and searches the root moves to rising depths, while search handles
 * interior nodes with a transposition-table probe, null-move pruning and principal-variation
 * windows. At depth 0 search hands off to quiescence, which follows captures only, or every move
 * when in check. Every successful makeMove is paired with undoMakeMove before returning, so board
 * and its ply match on exit.
 */
package engine.search;

public final class SearchEngine
{
    private int hashMask;
    private int bestMove;
    private int nodeCount;
    private int elapsedMillis;
    /**
     * One entry per slot, chosen by the low 12 bits of board.hashKey and confirmed by matching
     * hashLock, so a different position sharing the slot fails the stamp check.
     */
    private TranspositionEntry[] entries;
    Position board;
    int[] history;
    /**
     * Two killer moves per ply, newest first, indexed by board.ply; the ply == 64 cut-offs keep
     * that index below 64.
     */
    int[][] killers;
    
    public SearchEngine(final Position board, final int hashSize) {
        this.history = new int[4096];
        this.killers = new int[64][2];
        this.board = board;
        this.hashMask = 4095;
        this.entries = new TranspositionEntry[this.hashMask + 1];
        for (int i = 0; i <= this.hashMask; ++i) {
            this.entries[i] = new TranspositionEntry();
        }
    }
    
    private TranspositionEntry currentEntry() {
        return this.entries[this.board.hashKey & this.hashMask];
    }
    
    /**
     * The history bonus grows with the square of the depth, so a cut at depth 4 adds 16 while one
     * at depth 1 adds 1; a move already in the first killer slot is not duplicated.
     */
    private void updateHistory(final int move, final int depth) {
        this.history[this.board.historyIndex(move)] += depth * depth;
        final int[] array = this.killers[this.board.ply];
        if (array[0] != move) {
            array[1] = array[0];
            array[0] = move;
        }
    }
    
    private int quiescence(final int alpha, final int beta) {
        int alpha2 = alpha;
        ++this.nodeCount;
        final int value = this.board.mateValue();
        if (value >= beta) {
            return value;
        }
        final int repetition = this.board.repetitionStatus(1);
        if (repetition > 0) {
            return this.board.repetitionValue(repetition);
        }
        if (this.board.ply == 64) {
            return this.board.evaluate();
        }
        // -10000 marks "no score yet" here and throughout the search.
        int best = -10000;
        final int[] moves = new int[128];
        int moveCount;
        if (!this.board.inCheck()) {
            // When not in check, the static evaluation is a floor the side can stand on without
            // capturing, so it can cut off by itself.
            int stand = this.board.evaluate();
            if (stand > -10000) {
                if (stand >= beta) {
                    return stand;
                }
                best = stand;
                alpha2 = Math.max(stand, alpha);
            }
            final int[] scores = new int[128];
            moveCount = this.board.generateCaptures(moves, scores);
            ArrayUtil.sortByScore(moves, scores, 0, moveCount);
            for (int i = 0; i < moveCount; ++i) {
                // Captures are sorted highest score first, so the first one scoring below 10, or
                // below 20 when it lands in the mover's home half, ends the list and every later
                // capture is dropped with it.
                if (scores[i] < 10 || (scores[i] < 20 && Position.inHomeHalf(Position.moveTo(moves[i]), this.board.sideToMove))) {
                    moveCount = i;
                    break;
                }
            }
        }
        else {
            // In check no stand-pat floor is taken; every move is searched, ordered by its history
            // count.
            moveCount = this.board.generateMoves(moves);
            int[] scores = new int[128];
            for (int i = 0; i < moveCount; ++i) {
                scores[i] = this.history[this.board.historyIndex(moves[i])];
            }
            ArrayUtil.sortByScore(moves, scores, 0, moveCount);
        }
        for (int i = 0; i < moveCount; ++i) {
            if (this.board.makeMove(moves[i])) {
                final int score = -this.quiescence(-beta, -alpha2);
                this.board.undoMakeMove();
                if (score > best) {
                    if (score >= beta) {
                        return score;
                    }
                    best = score;
                    alpha2 = Math.max(score, alpha2);
                }
            }
        }
        // best is still -10000 when no move was legal here, so mateValue scores the node instead.
        if (best == -10000) {
            return this.board.mateValue();
        }
        return best;
    }
    
    private int searchNoNull(final int alpha, final int beta, final int depth) {
        return this.search(alpha, beta, depth, true);
    }
    
    private int searchFull(final int alpha, final int beta, final int depth) {
        return this.search(alpha, beta, depth, false);
    }
    
    private int search(final int alpha, final int beta, final int depth, final boolean noNull) {
        int alpha2 = alpha;
        if (depth <= 0) {
            return this.quiescence(alpha, beta);
        }
        ++this.nodeCount;
        final int value = this.board.mateValue();
        if (value >= beta) {
            return value;
        }
        final int repetition = this.board.repetitionStatus(1);
        if (repetition > 0) {
            return this.board.repetitionValue(repetition);
        }
        // Transposition table probe; mate scores are shifted by the current ply
        int hashMove;
        // probeScore -10000 means the table gave no usable score, but hashMove is still kept for
        // move ordering whenever the stamp matches.
        short probeScore;
        probe: {
            final TranspositionEntry ttEntry = this.currentEntry();
            if (ttEntry.stamp != this.board.hashLock) {
                hashMove = 0;
                probeScore = -10000;
            }
            else {
                hashMove = ttEntry.move;
                short score = ttEntry.score;
                boolean mateThreat = false;
                // Table scores between 9800 and 9900 in size are never used; beyond 9900 they are
                // taken at any stored depth once the ply offset is undone.
                if (ttEntry.score > 9800) {
                    if (ttEntry.score <= 9900) {
                        probeScore = -10000;
                        break probe;
                    }
                    score -= this.board.ply;
                    mateThreat = true;
                }
                else if (ttEntry.score < -9800) {
                    if (ttEntry.score >= -9900) {
                        probeScore = -10000;
                        break probe;
                    }
                    score += this.board.ply;
                    mateThreat = true;
                }
                else if (ttEntry.score == this.board.drawValue()) {
                    probeScore = -10000;
                    break probe;
                }
                if (ttEntry.depth >= depth || mateThreat) {
                    // Bound 2 is a lower bound stored at a beta cutoff and is usable only if it
                    // still reaches beta; bound 1 is an upper bound from a node where no move
                    // raised alpha; 3 is exact.
                    if (ttEntry.bound == 2) {
                        probeScore = ((score >= beta) ? score : -10000);
                    }
                    else if (ttEntry.bound == 1) {
                        probeScore = ((score <= alpha2) ? score : -10000);
                    }
                    else {
                        probeScore = score;
                    }
                }
                else {
                    probeScore = -10000;
                }
            }
        }
        if (probeScore > -10000) {
            return probeScore;
        }
        if (this.board.ply == 64) {
            return this.board.evaluate();
        }
        // Null move: the side passes and a search reduced to depth - 3, with a null window at
        // beta, tests whether the node still fails high; it is skipped in check.
        if (!noNull && !this.board.inCheck() && this.board.nullMoveAllowed()) {
            this.board.makeNullMove();
            int score = -this.searchNoNull(-beta, 1 - beta, depth - 2 - 1);
            this.board.undoNullMove();
            // A fail-high is accepted at once when nullMoveSafe holds; otherwise it is accepted
            // only if a verification search of this node at depth - 2, without null moves, also
            // reaches beta.
            if (score >= beta && (this.board.nullMoveSafe() || this.searchNoNull(alpha, beta, depth - 2) >= beta)) {
                return score;
            }
        }
        int hashFlags = 1;
        int best = -10000;
        int bestMove = 0;
        final MoveGenerator gen = new MoveGenerator(this, hashMove);
        int move;
        while ((move = gen.nextMove()) > 0) {
            if (this.board.makeMove(move)) {
                // A move that leaves the opponent in check keeps the full depth, extending that
                // line by one ply.
                final int newDepth = (this.board.inCheck() ? depth : (depth - 1));
                int score;
                // The first legal move gets the full window; later moves get a null window just
                // above alpha and are re-searched with the full window only when they land
                // strictly between alpha and beta.
                if (best == -10000) {
                    score = -this.searchFull(-beta, -alpha2, newDepth);
                }
                else {
                    score = -this.searchFull(-alpha2 - 1, -alpha2, newDepth);
                    if (score > alpha2 && score < beta) {
                        score = -this.searchFull(-beta, -alpha2, newDepth);
                    }
                }
                this.board.undoMakeMove();
                if (score <= best) {
                    continue;
                }
                best = score;
                if (score >= beta) {
                    // hashFlags stays 1 while nothing beats alpha, becomes 2 at a beta cutoff and
                    // 3 once a move raises alpha; these are the bound codes the probe reads.
                    hashFlags = 2;
                    bestMove = move;
                    break;
                }
                if (score <= alpha2) {
                    continue;
                }
                alpha2 = score;
                hashFlags = 3;
                bestMove = move;
            }
        }
        if (best == -10000) {
            return this.board.mateValue();
        }
        // Store the result in the transposition table
        final TranspositionEntry entry = this.currentEntry();
        // A slot is overwritten only by a search at least as deep as the one it holds; for
        // example, a best of 9995 at ply 3 is stored as 9998 and is read back at ply 5 as 9993.
        if (entry.depth <= depth) {
            entry.bound = (byte) hashFlags;
            entry.depth = (byte) depth;
            if (best > 9800) {
                if (bestMove != 0 || best > 9900) {
                    entry.score = (short) (best + this.board.ply);
                    entry.move = bestMove;
                    entry.stamp = this.board.hashLock;
                }
            }
            else if (best < -9800) {
                if (bestMove != 0 || best < -9900) {
                    entry.score = (short) (best - this.board.ply);
                    entry.move = bestMove;
                    entry.stamp = this.board.hashLock;
                }
            }
            else if (best != this.board.drawValue() || bestMove != 0) {
                entry.score = (short) best;
                entry.move = bestMove;
                entry.stamp = this.board.hashLock;
            }
        }
        // Only a move that raised alpha or caused a cutoff is rewarded in history and killers.
        if (bestMove > 0) {
            this.updateHistory(bestMove, depth);
        }
        return best;
    }
    
    /**
     * timeLimit is in milliseconds and is checked only after a depth completes, so a long
     * iteration can run past it.
     */
    public final int findBestMove(final int totalTimeLeft, final int timeLimit) {
        // A book move is played unless making it yields a nonzero repetitionStatus(3), in which
        // case the search decides.
        this.bestMove = this.board.bookMove();
        if (this.bestMove > 0) {
            this.board.makeMove(this.bestMove);
            if (this.board.repetitionStatus(3) == 0) {
                this.board.undoMakeMove();
                return this.bestMove;
            }
            this.board.undoMakeMove();
        }
        // Counts legal moves by trying each one; with exactly one, bestMove already holds it and
        // is returned without searching.
        int moveCount = 0;
        final int[] moves = new int[128];
        final int count = this.board.generateMoves(moves);
        for (int i = 0; i < count; ++i) {
            if (this.board.makeMove(moves[i])) {
                this.board.undoMakeMove();
                this.bestMove = moves[i];
                ++moveCount;
            }
        }
        if (moveCount == 1) {
            return this.bestMove;
        }
        // The table, killers and history are wiped before each search, so nothing carries over
        // between calls.
        for (int i = 0; i <= this.hashMask; ++i) {
            final TranspositionEntry e = this.entries[i];
            this.entries[i].move = (e.bound = (e.depth = (byte)(this.entries[i].score = (short)(this.entries[i].stamp = 0))));
        }
        for (int i = 0; i < 64; ++i) {
            final int[] kk = this.killers[i];
            this.killers[i][1] = (kk[0] = 0);
        }
        for (int i = 0; i < 4096; ++i) {
            this.history[i] = 0;
        }
        this.bestMove = 0;
        this.nodeCount = 0;
        this.board.ply = 0;
        final long t0 = System.currentTimeMillis();
        // The best move of the previous depth is passed to MoveGenerator first at the next depth.
        for (int depth = 1; depth <= 64; ++depth) {
            int alpha = -10000;
            final MoveGenerator gen = new MoveGenerator(this, this.bestMove);
            int move;
            while ((move = gen.nextMove()) > 0) {
                if (this.board.makeMove(move)) {
                    final int newDepth = (this.board.inCheck() ? depth : (depth - 1));
                    int score;
                    // The first root move is searched with the window -10000 to 10000; later ones
                    // get a null window at alpha and are re-searched with the window alpha to
                    // 10000 when they beat it.
                    if (alpha == -10000) {
                        score = -this.searchNoNull(-10000, 10000, newDepth);
                    }
                    else {
                        score = -this.searchFull(-alpha - 1, -alpha, newDepth);
                        if (score > alpha) {
                            score = -this.searchNoNull(-10000, -alpha, newDepth);
                        }
                    }
                    this.board.undoMakeMove();
                    if (score <= alpha) {
                        continue;
                    }
                    alpha = score;
                    this.bestMove = move;
                    if (alpha > -9800 && alpha < 9800) {
                        // Non-mate scores are shifted by a random amount from -7 to 7, so among
                        // moves within a few points of each other the pick can vary; a result
                        // landing exactly on the draw value is lowered by one.
                        final int jitter = (Position.random.nextInt() & 7) - (Position.random.nextInt() & 7);
                        alpha += jitter;
                        if (alpha == this.board.drawValue()) {
                            --alpha;
                        }
                    }
                }
            }
            this.updateHistory(this.bestMove, depth);
            // A mate score for either side ends deepening at once; otherwise the loop stops after
            // the first depth whose total elapsed time exceeds timeLimit, or at depth 64.
            if (alpha > 9800 || alpha < -9800) {
                break;
            }
            this.elapsedMillis = (int)(System.currentTimeMillis() - t0);
            if (this.elapsedMillis > timeLimit) {
                break;
            }
        }
        return this.bestMove;
    }
}
