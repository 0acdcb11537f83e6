/**
* Thread class to control the effect of a piece dropping down into a column
*/

class Drop extends Thread
{
    private Board board;
    private int column;
    /**
     * bottom is the row where the piece lands, and it is also the number of animation frames.
     */
    private int bottom;//Used for max down for piece
    /**
     * Pause per row in milliseconds. For example, bottom 5 gives 5 frames, about 250 ms plus
     * repaint time.
     */
    private int delay = 50;
    private boolean go = true;
    private boolean runOnce = true;//set to false by dropStart to allow a single drop

    public Drop(Board board)
    {
        this.board = board;
    }

    //Receive details of where to drop
    public void setColumnAndBottom(int column, int bottom)
    {
        this.column = column;
        this.bottom = bottom;
    }

    //allow to run after runOnce completed
    public void dropStart()
    {
        runOnce = false;
    }

    //stop drop thread for end game
    public void threadDie()
    {
        // join blocks the caller until run returns, which can take up to bottom × delay ms.
        go = false;

        try
        {
            join();
        }
        catch(InterruptedException e)
        {
            System.out.println("Interrupted Exception in Drop threadDie(): " + e.toString());
        }
    }

    //Animate effect of piece dropping
    public void run()
    {
        if(!runOnce)
        {
            // Resetting runOnce keeps the body from being entered again.
            runOnce = true;
            board.stopPlay();//to stop multiplay or move making while in progress
            for(int i = 0; i < bottom; i++)//Going down as 0,0 top left
            {
                if(board.isRedsTurn())
                {
                    board.getSquare(i, column).setRed();//set the square at the point to red in square array
                }
                else//yellows turn
                {
                    board.getSquare(i, column).setYellow();//set the square at the point to yellow in square array
                }
                board.repaint();
                try
                {
                    Thread.sleep(delay);
                }
                catch(InterruptedException e)
                {
                    System.out.println("Interrupted Exception in Drop run(): " + e.toString());
                }
                // Each frame clears the square it coloured, so only the landing square keeps a
                // piece.
                board.getSquare(i, column).setEmpty();//set the square at the point to empty in square array
                board.repaint();
            }
            // The turn has not changed during the loop, so the mover's colour is placed. Play then
            // passes to the other colour.
            if(board.isRedsTurn())
            {
                board.placeRed(bottom, column);
                board.yellowsTurn();
            }
            else
            {
                board.placeYellow(bottom, column);
                board.redsTurn();
            }
            board.repaint();
            // After a win, play stays stopped because startPlay is skipped.
            if(!board.isWinner())
            {
                board.startPlay();
            }
        }
    }
}
