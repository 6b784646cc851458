package com.ixdelin.znfjp;

import android.media.MediaPlayer;

import java.util.List;

/**
 * 背景音乐：在 MainActivity.Mp3Player 上从 music_num 起依次播放列表中的文件，播完最后一首后从头开始。
 */
public class MusicPlayer {

	static void Play(final List<String> list) {
		if (list.isEmpty())
			return;
		try {
			if (MainActivity.music_num >= list.size())
				MainActivity.music_num = 0;
			MediaPlayer player = MainActivity.Mp3Player;
			player.reset();
			player.setDataSource(list.get(MainActivity.music_num));
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					MainActivity.music_num++;// 播完一首，接着播下一首
					Play(list);
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
