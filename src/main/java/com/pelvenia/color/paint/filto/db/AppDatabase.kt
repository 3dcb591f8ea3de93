/*
 * Room database with one table of BeanFilterCategory rows, reached through FilterCategoryDao.
 * getInstance builds it lazily on first use, from the ZApp.getInstance() context and the file
 * "filto.db". Later calls return the same object.
 */
package com.pelvenia.color.paint.filto.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelvenia.color.paint.filto.ZApp
import com.pelvenia.color.paint.filto.bean.BeanFilterCategory
import app.filter.dao.FilterCategoryDao

@Database(entities = [BeanFilterCategory::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getFilterCategoryDao(): FilterCategoryDao

    companion object {

        /**
         * Kotlin's default lazy mode is synchronized, so simultaneous first calls still build only
         * one database.
         */
        private val instance: Lazy<AppDatabase> = lazy(DatabaseFactory)

        fun getInstance(): AppDatabase = instance.value

        object DatabaseFactory : () -> AppDatabase {
            override fun invoke(): AppDatabase {
                return Room.databaseBuilder(
                    ZApp.getInstance(),
                    AppDatabase::class.java, "filto.db"
                ).build()
            }
        }
    }

}
