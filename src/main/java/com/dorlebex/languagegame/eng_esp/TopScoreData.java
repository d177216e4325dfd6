/*
 * Holds one top score table row, with user name, nickname, score and rank all set by the
 * constructor.
 */
package com.dorlebex.languagegame.eng_esp;

//data structure for top score table
public class TopScoreData
{
	String userName;
	String nickName;
	int score;
	int rank;
	
	public TopScoreData(String newUserName, String newNickName, int newScore, int newRank)
	{
		userName = newUserName;
		nickName = newNickName;
		score = newScore;
		rank = newRank;
	}
}
